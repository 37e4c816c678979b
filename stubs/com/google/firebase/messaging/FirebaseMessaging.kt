// Stand-in for Firebase Messaging, which no registry here serves: auto-init and the topic subscriber it syncs.
package com.google.firebase.messaging

import app.channel.ChannelHandler
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp

class FirebaseMessaging(@JvmField val app: FirebaseApp, @JvmField val subscriber: Task<Any?>) {
    /** Auto-init: [enabled] is the explicit setting, null when none was made. */
    class AutoInit {
        @JvmField var enabled: Boolean? = null

        /** Nothing is stored here to load, so initialising keeps [enabled] as it was set. */
        fun initialize() {}
    }

    @JvmField val autoInit = AutoInit()

    init {
        subscriber.addOnSuccessListener(ChannelHandler(2, this))
    }

    fun subscribeToTopic(topic: String?) = subscriber.onSuccessTask(ChannelHandler(4, topic))
}
