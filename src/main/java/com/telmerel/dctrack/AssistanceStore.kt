/*
 * Stores one assistance state row and an outbox of level-change events in SQLite, tied to one
 * pairing identity. Callers bind the identity with ensureIdentity, record changes with queue, read
 * pending events in sequence order with batch, and remove delivered ones with acknowledge.
 * reconcile takes an outside level only while the outbox is empty. Each method that writes checks
 * the stored identity inside a transaction, and a new identity wipes the outbox and resets the
 * state.
 */
package com.telmerel.dctrack

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AssistanceStore(context: Context) : SQLiteOpenHelper(context, "assistance.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The CHECK constraint allows only the row with singleton=1, and every query here uses
        // that row.
        db.execSQL("CREATE TABLE assistance_state (singleton INTEGER PRIMARY KEY CHECK(singleton=1), identity TEXT NOT NULL, level TEXT NOT NULL, sequence INTEGER NOT NULL, last_sent INTEGER NOT NULL, error TEXT NOT NULL)")
        // Inserts that row at creation, so the moveToFirst check in readState holds from the first
        // open; the level starts as 'off' with an empty identity.
        db.execSQL("INSERT INTO assistance_state VALUES (1, '', 'off', 0, 0, '')")
        // sequence is the primary key, so two events with the same sequence cannot both be queued.
        db.execSQL("CREATE TABLE assistance_outbox (sequence INTEGER PRIMARY KEY, id TEXT UNIQUE NOT NULL, payload TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Reads the state row and counts the outbox rows in one query, so pendingCount matches the
     * state read in the same transaction.
     */
    private fun readState(db: SQLiteDatabase): AssistanceSnapshot = db.rawQuery(
        "SELECT identity, level, last_sent, error, (SELECT COUNT(*) FROM assistance_outbox) FROM assistance_state WHERE singleton=1",
        null,
    ).use {
        check(it.moveToFirst())
        // Column indexes follow the SELECT order, not the constructor order: index 4 is the outbox
        // count and index 2 is last_sent.
        AssistanceSnapshot(it.getString(0), it.getString(1), it.getInt(4), it.getLong(2), it.getString(3))
    }

    fun snapshot() = readState(readableDatabase)
    /**
     * Each getter runs a full readState query, so read snapshot once when several values are
     * needed.
     */
    val level get() = snapshot().level
    val pendingCount get() = snapshot().pendingCount
    val lastSentAt get() = snapshot().lastSentAt

    fun ensureIdentity(identity: String) {
        // A quick read outside a transaction covers the unchanged case; the comparison is repeated
        // inside the transaction before any write.
        if (readState(readableDatabase).identity == identity) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (readState(db).identity != identity) {
                // A new identity throws away all unsent events and resets level, sequence, send
                // time and error, so nothing from the previous pairing is sent under the new one.
                db.delete("assistance_outbox", null, null)
                db.execSQL("UPDATE assistance_state SET identity=?, level='off', sequence=0, last_sent=0, error='' WHERE singleton=1", arrayOf(identity))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun queue(identity: String, level: String, recordedAt: Long): Boolean {
        // Blank identities and levels not in AssistancePolicy.levels throw
        // IllegalArgumentException before the database is touched.
        require(identity.isNotBlank() && level in AssistancePolicy.levels)
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = readState(db)
            // The throw leaves the transaction unmarked, so nothing is committed when the pairing
            // differs.
            check(current.identity == identity) { "Pairing changed" }
            // Queuing the current level again creates no event and returns false.
            if (current.level == level) {
                db.setTransactionSuccessful()
                return false
            }
            val previous = db.rawQuery("SELECT sequence FROM assistance_state WHERE singleton=1", null).use {
                it.moveToFirst(); it.getLong(0)
            }
            // The new sequence goes into both the event and the state row, so the next call builds
            // on it.
            val sequence = AssistancePolicy.nextSequence(previous)
            val event = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("sequence", sequence)
                .put("level", level)
                .put("recordedAt", Instant.ofEpochMilli(recordedAt).toString())
            // insertOrThrow fails on a duplicate sequence or id, and the exception leaves the
            // transaction uncommitted, so the state row keeps its old level.
            db.insertOrThrow("assistance_outbox", null, ContentValues().apply {
                put("sequence", sequence); put("id", event.getString("id")); put("payload", event.toString())
            })
            db.execSQL("UPDATE assistance_state SET level=?, sequence=?, error='' WHERE singleton=1", arrayOf(level, sequence))
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    fun batch(identity: String, limit: Int = 50): JSONArray {
        val output = JSONArray()
        val db = readableDatabase
        // A different identity gets an empty array, not another pairing's events.
        if (readState(db).identity != identity) return output
        // limit is clamped to 1..50, so 0 reads one event and 200 reads fifty; ordering by
        // sequence returns the oldest events first.
        db.rawQuery("SELECT payload FROM assistance_outbox ORDER BY sequence LIMIT ?", arrayOf(limit.coerceIn(1, 50).toString())).use {
            while (it.moveToNext()) output.put(JSONObject(it.getString(0)))
        }
        return output
    }

    fun acknowledge(identity: String, ids: List<String>, receivedAt: Long): Boolean {
        if (ids.isEmpty()) return false
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (readState(db).identity != identity) {
                db.setTransactionSuccessful()
                return false
            }
            var changed = 0
            // Ids that are not pending delete nothing; for example, acknowledging [a, b] when only
            // a is queued gives changed = 1.
            for (id in ids) changed += db.delete("assistance_outbox", "id=?", arrayOf(id))
            // The send time and error change only when at least one event was actually removed.
            if (changed > 0) db.execSQL("UPDATE assistance_state SET last_sent=?, error='' WHERE singleton=1", arrayOf(receivedAt))
            db.setTransactionSuccessful()
            return changed > 0
        } finally {
            db.endTransaction()
        }
    }

    fun reconcile(identity: String, level: String, serverSequence: Long? = null) {
        // Unknown levels are ignored here rather than thrown as in queue.
        if (level !in AssistancePolicy.levels) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = readState(db)
            // Applies only when the identity matches and no events are pending, so a change queued
            // locally is never replaced before it is acknowledged.
            if (current.identity == identity && current.pendingCount <= 0) {
                val before = db.rawQuery("SELECT sequence FROM assistance_state WHERE singleton=1", null).use { it.moveToFirst(); it.getLong(0) }
                // A null result from reconciledSequence leaves level and sequence unchanged.
                AssistancePolicy.reconciledSequence(before, current.pendingCount, serverSequence)?.let {
                    db.execSQL("UPDATE assistance_state SET level=?, sequence=? WHERE singleton=1", arrayOf(level, it))
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun setError(identity: String, error: String) {
        // The identity condition turns this into a no-op once the pairing has changed, so a late
        // error cannot land on the new pairing.
        writableDatabase.execSQL("UPDATE assistance_state SET error=? WHERE singleton=1 AND identity=?", arrayOf(error, identity))
    }
}
