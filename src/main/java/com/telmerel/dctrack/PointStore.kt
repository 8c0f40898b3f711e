/*
 * Keeps recorded points in a SQLite outbox until the server acknowledges them. save stores each
 * JSON point with its id and parsed timestamp. batch reads payloads in insertion order, optionally
 * capped at a sequence taken from lastSequence. acknowledge deletes by id in one transaction, and
 * expireOldPoints drops points older than the offline window. Every method is synchronized on the
 * store.
 */
package com.telmerel.dctrack

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class PointStore(context: Context) : SQLiteOpenHelper(context, "points.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT keeps seq increasing and never reuses a value, so a batch bounded by
        // lastSequence excludes points saved later; the UNIQUE id makes a duplicate save throw.
        db.execSQL("CREATE TABLE outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE NOT NULL, recorded_at INTEGER NOT NULL, payload TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized
    fun save(point: JSONObject) {
        writableDatabase.insertOrThrow("outbox", null, ContentValues().apply {
            put("id", point.getString("id"))
            put("payload", point.toString())
            // recordedAt must parse with Instant.parse, or save throws before anything is
            // inserted.
            put("recorded_at", Instant.parse(point.getString("recordedAt")).toEpochMilli())
        })
    }

    @Synchronized
    fun batch(limit: Int = 200, throughSequence: Long = Long.MAX_VALUE): JSONArray {
        val result = JSONArray()
        readableDatabase.rawQuery(
            "SELECT payload FROM outbox WHERE seq<=? ORDER BY seq LIMIT ?",
            arrayOf(throughSequence.toString(), limit.toString()),
        ).use { rows ->
            while (rows.moveToNext()) result.put(JSONObject(rows.getString(0)))
        }
        return result
    }

    @Synchronized
    fun lastSequence(): Long = readableDatabase.rawQuery(
        "SELECT COALESCE(MAX(seq),0) FROM outbox",
        null,
    ).use { rows -> rows.moveToFirst(); rows.getLong(0) }

    @Synchronized
    fun acknowledge(ids: List<String>) {
        if (ids.isEmpty()) return
        writableDatabase.apply {
            beginTransaction()
            try {
                ids.forEach { delete("outbox", "id = ?", arrayOf(it)) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    @Synchronized
    fun clear() {
        writableDatabase.delete("outbox", null, null)
    }

    @Synchronized
    fun expireOldPoints(nowMillis: Long, maxOfflineDays: Int): Int {
        // Example: 7 days gives a cutoff 604,800,000 ms before now; the 24L keeps the product in
        // Long.
        val cutoff = nowMillis - maxOfflineDays * 24L * 60 * 60 * 1000
        return writableDatabase.delete("outbox", "recorded_at < ?", arrayOf(cutoff.toString()))
    }

    @Synchronized
    fun count(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM outbox", null).use {
        it.moveToFirst()
        it.getInt(0)
    }
}
