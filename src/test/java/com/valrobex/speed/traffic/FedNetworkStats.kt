/*
 * Robolectric shadows for NetworkStatsManager and NetworkStats that answer from two companion maps
 * the tests fill. A device query sums the byte counts whose timestamps fall in [start, end) into
 * one bucket. A uid query builds a NetworkStats whose FedUidStats shadow then hands out at most
 * one bucket, that uid's rx bytes. The maps are static and shared across tests, so they have to be
 * cleared between runs.
 */
package com.valrobex.speed.traffic

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.INetworkStatsService
import android.net.NetworkTemplate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Feeds NetworkStatsManager: device bytes by moment (summed over [start, end)) and rx bytes by uid. */
@Implements(NetworkStatsManager::class)
class FedNetworkStats {
    /**
     * device maps a timestamp in ms to bytes; uids maps a uid to rx bytes.
     */
    companion object {
        val device = mutableMapOf<Long, Long>()
        val uids = mutableMapOf<Int, Long>()
        /**
         * Bucket has no public setter for rx bytes, so mRxBytes is set by reflection.
         */
        fun bucket(rx: Long) = NetworkStats.Bucket().also { ReflectionHelpers.setField(it, "mRxBytes", rx) }
    }

    @Implementation
    fun querySummaryForDevice(type: Int, subscriber: String?, start: Long, end: Long): NetworkStats.Bucket =
        bucket(device.filterKeys { it in start until end }.values.sum())

    @Implementation
    fun queryDetailsForUid(type: Int, subscriber: String?, start: Long, end: Long, uid: Int): NetworkStats {
        // The constructor body is replaced by FedUidStats.__constructor__, which does nothing, so
        // the null context, template and service are never used.
        val stats = ReflectionHelpers.callConstructor(NetworkStats::class.java, from(Context::class.java, null),
            from(NetworkTemplate::class.java, null), from(Int::class.java, 0), from(Long::class.java, start),
            from(Long::class.java, end), from(INetworkStatsService::class.java, null))
        // An unknown uid gives an empty list, so hasNextBucket is false at once.
        Shadow.extract<FedUidStats>(stats).left = listOfNotNull(uids[uid]).toMutableList()
        return stats
    }
}

@Implements(NetworkStats::class)
class FedUidStats {
    /**
     * rx byte counts still to hand out, front first.
     */
    var left = mutableListOf<Long>()

    @Implementation
    fun __constructor__(c: Context?, t: NetworkTemplate?, f: Int, s: Long, e: Long, svc: INetworkStatsService?) {}

    @Implementation
    fun hasNextBucket() = left.isNotEmpty()

    @Implementation
    fun getNextBucket(b: NetworkStats.Bucket): Boolean {
        // removeAt(0) throws on an empty list, so callers must check hasNextBucket before each
        // call.
        ReflectionHelpers.setField(b, "mRxBytes", left.removeAt(0))
        return true
    }

    @Implementation
    fun close() {}
}
