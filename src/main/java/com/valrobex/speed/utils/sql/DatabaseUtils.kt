/*
 * Stores speed-test results in one SQLite table and reads them back as SpeedBean objects. The
 * companion object keeps one helper per application context and hands it out through the
 * synchronized getHelper. save maps each bean field to a column, and readSpeed maps the columns
 * back by name. All of them use the same column constants. So a column change has to be made in
 * onCreate, save and readSpeed together.
 */
package com.valrobex.speed.utils.sql

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.feisukj.base.BaseApplication
import com.valrobex.speed.bean.SpeedBean

/**
 * 测速记录的数据库
 */
class DatabaseUtils private constructor(private val app: Context) :
    SQLiteOpenHelper(app, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "speed.db"
        /**
         * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade on existing databases; onCreate
         * runs only when the database file does not yet exist.
         */
        private const val DB_VERSION = 1
        private const val TABLE_SPEED = "speed"

        /**
         * The _id column is INTEGER PRIMARY KEY AUTOINCREMENT, so ids only grow and ordering by it
         * descending lists the newest inserts first.
         */
        private const val ID = "_id"
        private const val TIMESTAMP = "timestamp"
        private const val TIME = "time"
        private const val PING_TIME = "ping_time"
        private const val DOWN_SPEED = "down_speed"
        private const val UP_SPEED = "up_speed"
        private const val TYPE = "type"
        private const val TITLE = "title"
        private const val LINK_SPEED = "link_speed"
        private const val OUT_IP = "out_ip"
        private const val IN_IP = "in_ip"
        private const val OPERATOR = "operator"

        /**
         * The cached helper, read and written only inside the synchronized getHelper.
         */
        private var helper: DatabaseUtils? = null

        @JvmStatic
        @Synchronized
        fun getHelper(): DatabaseUtils {
            // The !! turns a null application context into a NullPointerException rather than
            // opening a database without one.
            val app = BaseApplication.getContext()!!
            var h = helper
            // 应用对象换了（如测试间重建）时重新打开
            if (h == null || h.app !== app) {
                // The cached helper is compared with the current context by identity, so only a
                // different context object makes a new helper.
                h = DatabaseUtils(app)
                helper = h
            }
            return h
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Runs once, when the database file is first created. No column other than _id has a
        // constraint, so null strings from the bean are stored as NULL.
        db.execSQL(
            "CREATE TABLE $TABLE_SPEED ($ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$TIMESTAMP INTEGER, $TIME TEXT, $PING_TIME INTEGER, $DOWN_SPEED INTEGER, " +
                    "$UP_SPEED INTEGER, $TYPE INTEGER, $TITLE TEXT, $LINK_SPEED INTEGER, " +
                    "$OUT_IP TEXT, $IN_IP TEXT, $OPERATOR TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun save(bean: SpeedBean) {
        val values = ContentValues()
        values.put(TIMESTAMP, bean.timestamp)
        values.put(TIME, bean.time)
        values.put(PING_TIME, bean.pingTime)
        values.put(DOWN_SPEED, bean.downSpeed)
        values.put(UP_SPEED, bean.upSpeed)
        values.put(TYPE, bean.type)
        values.put(TITLE, bean.title)
        values.put(LINK_SPEED, bean.linkSpeed)
        values.put(OUT_IP, bean.outIP)
        values.put(IN_IP, bean.inIP)
        values.put(OPERATOR, bean.operator)
        // The first use of writableDatabase opens the file, so the first save can be what triggers
        // onCreate.
        writableDatabase.insert(TABLE_SPEED, null, values)
    }

    /**
     * 全部测速记录，最新的在前；只支持 SpeedBean，其它类型返回空表
     */
    fun <T> queryAll(clazz: Class<T>): List<T> {
        val list = ArrayList<T>()
        // Any class other than SpeedBean returns the empty list before the database is opened,
        // which is what keeps the unchecked cast below correct.
        if (clazz != SpeedBean::class.java) return list
        // use closes the cursor even if reading a row throws, and descending _id puts the latest
        // insert first.
        readableDatabase.query(TABLE_SPEED, null, null, null, null, null, "$ID DESC").use { cursor ->
            while (cursor.moveToNext()) {
                @Suppress("UNCHECKED_CAST")
                list.add(readSpeed(cursor) as T)
            }
        }
        return list
    }

    /**
     * 按测速时间戳删除
     */
    fun deleteSpeed(bean: SpeedBean) {
        // Every row with the bean's timestamp is removed, so records that share a timestamp are
        // deleted together. The value is bound as a string argument.
        writableDatabase.delete(TABLE_SPEED, "$TIMESTAMP = ?", arrayOf(bean.timestamp.toString()))
    }

    private fun readSpeed(cursor: Cursor): SpeedBean {
        val bean = SpeedBean()
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, instead
        // of reading from a wrong index.
        bean.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP))
        bean.time = cursor.getString(cursor.getColumnIndexOrThrow(TIME))
        bean.pingTime = cursor.getInt(cursor.getColumnIndexOrThrow(PING_TIME))
        bean.downSpeed = cursor.getLong(cursor.getColumnIndexOrThrow(DOWN_SPEED))
        bean.upSpeed = cursor.getLong(cursor.getColumnIndexOrThrow(UP_SPEED))
        bean.type = cursor.getInt(cursor.getColumnIndexOrThrow(TYPE))
        bean.title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE))
        bean.linkSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(LINK_SPEED))
        bean.outIP = cursor.getString(cursor.getColumnIndexOrThrow(OUT_IP))
        bean.inIP = cursor.getString(cursor.getColumnIndexOrThrow(IN_IP))
        bean.operator = cursor.getString(cursor.getColumnIndexOrThrow(OPERATOR))
        return bean
    }
}
