package app.channel

import org.junit.Test

/** The README's start: MainActivity under Robolectric, with this class sending as the Dart side. Not in the test run. */
class StartExample : DartSide() {
    @Test fun start() {
        for ((channel, args) in listOf("prefs.setDouble" to listOf<Any?>("flutter.ratio", 1.5), "paths.getTemporaryPath" to listOf(),
                "info.getAll" to listOf(), "launcher.launchUrl" to listOf("https://example.com", null), "core.init" to listOf()))
            // Spreading sends each list item as its own argument; an empty list sends none.
            println("$channel $args -> ${call(channel, *args.toTypedArray())}")
    }
}
