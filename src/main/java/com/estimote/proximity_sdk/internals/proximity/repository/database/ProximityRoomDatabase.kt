/*
 * SQLite store for device tags and attachments. The helper creates both tables once, and the two
 * inner DAOs returned by s() and r() query the helper's own database. Reads are wrapped in
 * Single.fromCallable, so they run when subscribed. Writes and the clear in c() run at once on the
 * caller's thread, and each batch write runs inside a single transaction.
 */
package com.estimote.proximity_sdk.internals.proximity.repository.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.reactivex.Single

/**
 * Local store of device tags (s()) and device attachments (r()).
 */
class ProximityRoomDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, VERSION) {

    private val tagDao = TagDao()
    private val attachmentDao = AttachmentDao()

    override fun onCreate(db: SQLiteDatabase) {
        // The composite key keeps one row per device and tag pair.
        db.execSQL("CREATE TABLE tags (device_id TEXT NOT NULL, tag TEXT NOT NULL, PRIMARY KEY (device_id, tag))")
        // This table has no key, so the same device and attachment key can be stored more than
        // once.
        db.execSQL("CREATE TABLE attachments (device_id TEXT NOT NULL, attachment_key TEXT NOT NULL, attachment_value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun s(): TagDao = tagDao

    fun r(): AttachmentDao = attachmentDao

    inner class TagDao {
        fun getDeviceIdsForTag(tag: String): Single<List<f_2>> = Single.fromCallable {
            // Each row returned carries the queried tag; a tag with no match gives an empty list.
            readableDatabase.rawQuery("SELECT device_id FROM tags WHERE tag = ?", arrayOf(tag)).use { cursor ->
                val rows = mutableListOf<f_2>()
                while (cursor.moveToNext()) rows.add(f_2(cursor.getString(0), tag))
                rows
            }
        }

        fun a(rows: List<f_2>) {
            val db = writableDatabase
            db.beginTransaction()
            try {
                // CONFLICT_REPLACE replaces an existing pair instead of failing, so writing the
                // same rows twice leaves one copy.
                rows.forEach { row ->
                    db.insertWithOnConflict("tags", null, ContentValues().apply {
                        put("device_id", row.a())
                        put("tag", row.tag)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                }
                // Without this call endTransaction rolls back, so a throw from any insert discards
                // the whole batch.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    inner class AttachmentDao {
        fun b(deviceIds: List<String>): Single<List<c_2>> = Single.fromCallable {
            val rows = mutableListOf<c_2>()
            // Runs one query per id and keeps the results in the order of deviceIds. An empty list
            // gives an empty result, and a repeated id repeats its rows.
            deviceIds.forEach { deviceId ->
                readableDatabase.rawQuery(
                    "SELECT attachment_key, attachment_value FROM attachments WHERE device_id = ?", arrayOf(deviceId)
                ).use { cursor ->
                    while (cursor.moveToNext()) rows.add(c_2(deviceId, cursor.getString(0), cursor.getString(1)))
                }
            }
            rows
        }

        /**
         * Deletes every stored attachment and returns how many devices had some.
         */
        fun c(): Int {
            val db = writableDatabase
            // Counted before the delete, because the table is empty afterwards; for example, rows
            // for devices A, A and B give 2.
            val devices = db.rawQuery("SELECT COUNT(DISTINCT device_id) FROM attachments", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
            db.delete("attachments", null, null)
            return devices
        }

        fun a(rows: List<c_2>) {
            val db = writableDatabase
            db.beginTransaction()
            try {
                // Plain insert returns -1 for a failed row instead of throwing, so that row is
                // skipped while the rest commit.
                rows.forEach { row ->
                    db.insert("attachments", null, ContentValues().apply {
                        put("device_id", row.a())
                        put("attachment_key", row.b())
                        put("attachment_value", row.c())
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    companion object {
        /**
         * Name of the database file. VERSION is the schema version handed to SQLiteOpenHelper, and
         * raising it makes the helper call onUpgrade.
         */
        private const val DATABASE_NAME = "proximity_attachments.db"
        private const val VERSION = 1
    }
}
