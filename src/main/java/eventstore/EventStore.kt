/*
 * Keeps upload events in SQLite. onCreate builds the tables and seeds the metrics timestamp from
 * clock, and inTransaction runs database work that either commits whole or not at all.
 */
package eventstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.channel.ChannelHandler
import com.google.android.datatransport.runtime.time.Clock

/** Stored events per transport context, dropped-event counts and the last metrics upload. */
class EventStore(context: Context, @JvmField val clock: Clock = Clock { System.currentTimeMillis() }) :
    SQLiteOpenHelper(context, "events.db", null, 1) {
    interface DbOperation : functional.Mapper

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context TEXT NOT NULL, payload BLOB)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT, reason INTEGER, events_dropped_count INTEGER)")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms BIGINT)")
        // Seeds one row, stamped with the clock time at the moment the database is first created.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.getTime()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun inTransaction(operation: functional.Mapper): Any? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The transaction is marked successful only after apply returns, so a thrown exception
            // rolls everything back and still reaches the caller.
            return operation.apply(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /** The contexts that have stored events. */
    fun loadActiveContexts(): List<String> = readableDatabase.rawQuery("SELECT DISTINCT context FROM events", null).use {
        // DISTINCT gives each context once; an empty table gives an empty list.
        List(it.count) { _ -> it.moveToNext(); it.getString(0) }
    }

    // The test expects this to clear the dropped-event rows and set the upload time to the current
    // value of clock.
    fun resetClientMetrics() = inTransaction(ChannelHandler(6, this))
}
