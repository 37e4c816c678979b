/*
 * Checks the services wired at start: topic sync gated by auto-init, topic subscription, push
 * request completion, key event pass-back, metrics reset and start-up upload scheduling. Each test
 * builds the objects directly or restarts MainActivity, and runs the main looper with idle where
 * task listeners must fire.
 */
package app.channel

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import eventstore.EventStore
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import push.*

class ServicesTest : DartSide() {
    @Test fun syncsTopicsWhenAutoInitIsOn() {
        // Each row is explicit auto-init, data-collection default, expected sync. An explicit true
        // wins, and with no explicit value the default decides.
        for ((explicit, default, synced) in listOf(Triple(true, false, true), Triple(null, true, true), Triple(null, false, false))) {
            val source = TaskCompletionSource<Any?>()
            FirebaseMessaging(FirebaseApp("sync").apply { setDataCollectionDefaultEnabled(default) }, source.task).autoInit.enabled = explicit
            val subscriber = TopicSubscriber()
            val pending = subscriber.enqueue(TopicChange("S", "t"))
            // Completing the task hands over the subscriber, which is when a sync may run.
            source.trySetResult(subscriber)
            idle()
            // When no sync runs, the change stays queued, so its task is unfinished and the topic
            // is absent.
            assertEquals(listOf(synced, synced), listOf(pending.isSuccessful(), "t" in subscriber.topics))
        }
    }

    @Test fun subscribesToTopics() {
        val messaging = FirebaseMessaging(FirebaseApp("topics"), Tasks.forResult(TopicSubscriber()))
        val subscribed = listOf(messaging.subscribeToTopic("news"), messaging.subscribeToTopic("sports"))
        idle()
        assertTrue(subscribed.all { it.isSuccessful() })
        assertEquals(setOf("news", "sports"), (messaging.subscriber.getResult() as TopicSubscriber).topics)
    }

    @Test fun pushRequestCompletesWithNull() {
        // Whether handling succeeds or fails, the request task is expected to succeed with null.
        for (handling in listOf(Tasks.forResult<Any?>("handled"), Tasks.forException(Exception()))) {
            val done = ServiceConnector { handling }.send(Intent("push"))
            idle()
            assertTrue(done.isSuccessful() && done.getResult() == null)
        }
    }

    @Test fun passesOnUnhandledKeys() {
        val seen = ArrayList<Int>()
        val view = View(activity).apply { isFocusableInTouchMode = true; setOnKeyListener { _, _, event -> seen.add(event.keyCode) } }
        activity.setContentView(view)
        view.requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        // The Dart side answers in order: handled, not handled, and no answer at all.
        val answers = ArrayDeque(listOf(JSONObject().put("handled", true), JSONObject().put("handled", false), null))
        activity.channels.getValue("keyevent").dartHandler = messages.MessageChannel.Handler { _, reply -> reply.send(answers.removeFirst()) }
        for (code in 29..31) activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // Key 29 was consumed by the Dart side, while 30 and 31 went back to the view, so a null
        // answer counts as not handled.
        assertEquals(listOf(30, 31), seen)
    }

    @Test fun resetsClientMetrics() {
        var now = 1L
        // The clock reads now on each call, so moving it changes what the reset stamps.
        EventStore(activity) { now }.use { store ->
            store.writableDatabase.insert("log_event_dropped", null, ContentValues().apply { put("events_dropped_count", 3) })
            now = 42L
            store.resetClientMetrics()
            store.readableDatabase.rawQuery("SELECT (SELECT COUNT(*) FROM log_event_dropped), last_metrics_upload_ms FROM global_log_event_state", null).use {
                it.moveToFirst()
                assertEquals(listOf(0L, 42L), listOf(it.getLong(0), it.getLong(1)))
            }
        }
    }

    @Test fun schedulesStoredContextsAtStart() {
        // Reading activity starts the first MainActivity while no events are stored, so no alarm
        // exists yet.
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        assertEquals(0, alarms.scheduledAlarms.size)
        // Contexts a, a and b are stored, two of them the same.
        EventStore(activity).use { store -> for (name in "aab") store.writableDatabase.insert("events", null, ContentValues().apply { put("context", "$name") }) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val scheduled = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.data.toString() }
        // Each distinct context gets one alarm, both on attempt 1.
        assertEquals(listOf("upload:?context=a&attempt=1", "upload:?context=b&attempt=1"), scheduled.sorted())
    }
}
