/*
 * Calls each non-picker channel the way the Dart side would and checks the reply lists: success
 * comes as [value], and failure has the exception's class name first. call runs the main looper
 * until a reply arrives, since task listeners answer there.
 */
package app.channel

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import coreplugin.CorePlugin
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import webview.*

class PluginsTest : DartSide() {
    @Test fun setsDataCollectionDefault() {
        // A successful set answers [null].
        assertEquals(listOf(null), call("core.app", "[DEFAULT]", false))
        assertFalse(CorePlugin.registry.getValue("[DEFAULT]").configProvider.get().defaultEnabled)
        // getValue on an unknown name comes back as its exception class name.
        assertEquals("NoSuchElementException", head(call("core.app", "missing", true)))
    }

    // There are three levels here: the reply list, the app list, and one [name, enabled] pair.
    @Test fun initListsApps() = assertEquals(listOf(listOf(listOf("[DEFAULT]", true))), call("core.init"))

    @Test fun packageInfo() = assertEquals(
        mapOf("appName" to "Channel", "packageName" to "app.channel", "version" to "1.0", "buildNumber" to "1"), head(call("info.getAll")))

    @Test fun temporaryPath() = assertEquals(activity.cacheDir.path, head(call("paths.getTemporaryPath")))

    @Test fun setsDouble() {
        assertEquals(listOf(true), call("prefs.setDouble", "flutter.ratio", 1.5))
        call("prefs.setDouble", "flutter.scale", 2.0)
        val stored = activity.getSharedPreferences("FlutterSharedPreferences", 0).all
        // Both keys are stored, and a double is kept as a string: the literal in the assertion
        // followed by 1.5.
        assertEquals(listOf(2, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu1.5"), listOf(stored.size, stored["flutter.ratio"]))
    }

    @Test fun launchesUrl() {
        assertEquals(listOf(true), call("launcher.launchUrl", "https://example.com", mapOf("Authorization" to "x")))
        val intent = shadowOf(activity).nextStartedActivity
        // Headers travel as a Bundle in the browser-headers extra.
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.parse("https://example.com"), "x"),
            listOf(intent.action, intent.data, intent.getBundleExtra("com.android.browser.headers")!!.getString("Authorization")))
        // With activity checking on and nothing able to handle the URL, launching answers [false].
        shadowOf(activity.application).checkActivities(true)
        assertEquals(listOf(false), call("launcher.launchUrl", "https://example.com", null))
        var error: Any? = null
        // Built directly with no activity, the launcher answers NoActivityException.
        ChannelHandler(18, launcher.UrlLauncher(null)).onMethodCall(arrayListOf("https://example.com", null)) { error = it }
        assertEquals("NoActivityException", head(error))
    }

    @Test fun disposesInstances() {
        val objects = target("webview.dispose") as ObjectRegistry
        val view = WebViewBridge.HostedWebView(activity)
        objects.addInstance(1, view)
        // An instance that is not a WebView is disposed too, which leaves the map empty.
        objects.addInstance(2, "other")
        assertEquals(listOf(null), call("webview.dispose", 1L))
        call("webview.dispose", 2L)
        // Disposing the WebView calls destroy on it, and both identifiers leave the registry.
        assertTrue(shadowOf(view).wasDestroyCalled() && objects.identifiers.isEmpty())
    }

    @Test fun setsCookie() {
        call("webview.setCookie", CookieManager.getInstance(), "https://example.com", "a=b")
        assertEquals("a=b", CookieManager.getInstance().getCookie("https://example.com"))
    }

    @Test fun listsAssets() {
        val source = AssetSource(activity.assets)
        assertEquals(activity.assets.list("")!!.toList(), head(call("webview.listAssets", source, "")))
        // An unknown folder lists as an empty list.
        assertEquals(listOf<String>(), head(call("webview.listAssets", source, "missing")))
    }

    // The handler's own answer is passed back as the reply head.
    @Test fun usesStoredCredentials() = assertEquals(true, head(call("webview.useHttpAuth", object : HttpAuthHandler() {
        override fun useHttpAuthUsernamePassword() = true
    })))

    @Test fun scrollsView() {
        val view = View(activity)
        call("webview.scrollBy", view, 3L, 4L)
        // Scroll amounts arrive as Long values and land as pixel offsets.
        assertEquals(listOf(3, 4), listOf(view.scrollX, view.scrollY))
    }

    @Test fun setsFileChooserAnswer() {
        val client = ChromeClientBridge.Client()
        call("webview.setFileChooser", client, true)
        assertTrue(client.onShowFileChooser(null, null, null))
    }

    @Test fun createsClient() {
        call("webview.createClient", 7L)
        // The new client is kept under the identifier that was sent.
        assertTrue((target("webview.dispose") as ObjectRegistry).take(7) is ClientBridge.ModernClient)
    }
}
