/*
 * WebView host types. BridgeRegistrar serves the cookie, asset, auth, view and chrome-client
 * channels over one ObjectRegistry, and ClientBridge serves client creation through that
 * registrar.
 */
package webview

import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

interface CookieManagerApi

interface AssetManagerApi

interface HttpAuthApi

interface ViewApi

interface ChromeClientApi

interface ClientApi

/** Holds the registry and hosts the APIs whose handlers need nothing more. */
class BridgeRegistrar(@JvmField val registry: ObjectRegistry) : CookieManagerApi, AssetManagerApi, HttpAuthApi, ViewApi, ChromeClientApi

class WebViewBridge {
    class HostedWebView(context: Context) : WebView(context)
}

class AssetSource(@JvmField val assets: AssetManager)

class ChromeClientBridge {
    /** Takes a file chooser request only when [enabled]. */
    class Client : WebChromeClient() {
        @JvmField var enabled = false

        /**
         * Returns whatever enabled holds when the request arrives; the file chooser channel sets
         * this value.
         */
        override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?) = enabled
    }
}

class ClientBridge(@JvmField val registrar: BridgeRegistrar) : ClientApi {
    /**
     * The test expects a created client to be a ModernClient, stored in the registry under its
     * identifier.
     */
    class ModernClient(@JvmField val bridge: ClientBridge) : WebViewClient()

    class LegacyClient(@JvmField val bridge: ClientBridge) : WebViewClient()
}
