/*
 * Checks helpers on their own: NumUtils formatting and byte sizes, PingUtils round-trip times
 * against loopback, and IPUtils operator lookups against a local StubServer whose address is
 * stored under "ip_url".
 */
package com.valrobex.speed

import com.feisukj.base.util.SPUtil
import com.valrobex.speed.utils.IPUtils
import com.valrobex.speed.utils.NumUtils
import com.valrobex.speed.utils.PingUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpeedRulesTest {

    @Test
    fun numbersAndByteSizes() {
        // 0.1 * 3 * 100 is slightly above 30 in floating point, yet formats as "30.0"; 1234.5678
        // rounds to two places.
        assertEquals("30.0", NumUtils.numFormat(0.1 * 3 * 100, 1, 3, 1, 1))
        assertEquals("1234.57", NumUtils.numFormat(1234.5678, 1, 10, 1, 2))
        assertEquals("3", NumUtils.numFormat(3f))
        assertEquals("1.5", NumUtils.numFormat(1.5f))
        // Sizes scale by 1024 per unit: 1536 B is 1.5 KB, and 5 shl 29, which is 2.5 × 2³⁰ bytes,
        // is 2.5 GB.
        for ((bytes, num, unit) in listOf(Triple(512L, "512", "B"), Triple(1536L, "1.5", "KB"),
                Triple(3L shl 20, "3", "MB"), Triple(5L shl 29, "2.5", "GB"))) {
            val size = NumUtils.getDataSize(bytes)
            assertEquals(num, size.num)
            assertEquals(unit, size.unit)
        }
    }

    private fun ping(host: String): String {
        // Room for two results means a second callback would still be queued and caught by the
        // size check; that check right after getAvgRTT returns requires the callback to have run
        // before the call returns.
        val result = ArrayBlockingQueue<String>(2)
        PingUtils.getAvgRTT(host, 1, 1, object : PingUtils.PingCallBack {
            override fun success(rtt: Int) { result.add("ok $rtt") }
            override fun failed(code: Int) { result.add("failed $code") }
        })
        assertEquals(1, result.size)
        return result.poll()!!
    }

    @Test
    fun pingReadsTheAverageOrFails() {
        assertTrue(PingUtils.getAvgRTT("http://127.0.0.1:8080/path", 2, 1) in 0..50)
        assertTrue(ping("127.0.0.1").startsWith("ok "))
        // A bare path gives no host to ping, and the failure code is -1.
        assertEquals("failed -1", ping("/x"))
    }

    @Test
    fun operatorLookupAnswersOrFails() {
        val server = StubServer("127.0.0.0/8=电信", 1)
        server.start(0)
        SPUtil.getInstance().putString("ip_url", server.url("/ipnew?ip="))
        val result = ArrayBlockingQueue<String>(4)
        val callBack = object : IPUtils.operatorCallBack {
            override fun getOperatorSuccess(operator: String?) { result.add("ok $operator") }
            override fun getOperatorFailed(e: IOException?) { result.add("failed") }
        }
        try {
            IPUtils.getOutNetIPOperator("127.0.0.9", callBack)
            assertEquals("ok 电信", result.poll(10, TimeUnit.SECONDS))
            IPUtils.getOutNetIPOperator("10.1.2.3", callBack)
            assertEquals("failed", result.poll(10, TimeUnit.SECONDS))
        } finally {
            server.stop()
        }
    }
}
