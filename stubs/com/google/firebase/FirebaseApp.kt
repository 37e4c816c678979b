// Stand-in for Firebase's app object, whose served FirebaseApp keeps what the app reads here private: a name and its data-collection default.
package com.google.firebase

import java.util.function.Supplier

class FirebaseApp(@JvmField val name: String) {
    class Config {
        @JvmField var defaultEnabled = true
    }

    private val config = Config()
    @JvmField val configProvider = Supplier { config }

    /** Nothing deletes an app here, so every app stays active. */
    fun ensureActive() {}

    /**
     * No deleted-app check here, unlike Firebase, which throws.
     */
    fun setDataCollectionDefaultEnabled(enabled: Boolean) = synchronized(config) { config.defaultEnabled = enabled }
}
