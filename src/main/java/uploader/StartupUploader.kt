/*
 * Runs start-up scheduling inside the critical section of LockGuard, and Scheduler sets one alarm
 * per context and attempt. The test expects attempt 1 for each distinct stored context.
 */
package uploader

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import app.channel.ChannelHandler

/** At start, schedules an upload for every context with stored events. */
class StartupUploader(@JvmField val eventStore: eventstore.EventStore, @JvmField val scheduler: Scheduler) {
    class Scheduler(private val context: Context) {
        /**
         * The delay grows by 30 s per attempt, so attempt 1 fires 30,000 ms after now.
         */
        fun schedule(transportContext: String, attempt: Int) {
            // The context and attempt go into the data URI, for example
            // upload:?context=a&attempt=1, so the PendingIntents for different contexts differ and
            // one alarm does not replace another.
            val intent = Intent().setPackage(context.packageName).setData(
                Uri.Builder().scheme("upload").appendQueryParameter("context", transportContext)
                    .appendQueryParameter("attempt", attempt.toString()).build())
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 30_000L * attempt,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    fun ensureContextsScheduled() = guard.LockGuard.runCriticalSection(ChannelHandler(10, this))
}
