/*
 * Implements the JS engine on one hidden WebView with JavaScript turned on. Scripts are run on the
 * main dispatcher, and native objects are bound through addJavascriptInterface. Any console
 * message at ERROR level is passed to every registered listener as an initialization error.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The JS engine on a WebView. Create it on the main thread.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface")
class WebViewJsEngine(context: Context) : JsEngine {
    /**
     * A set, so adding the same listener twice keeps only one entry.
     */
    private val listeners = mutableSetOf<JsInterfaceListener>()

    val webView = WebView(context).apply {
        settings.javaScriptEnabled = true
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    // Iterates over a copy, so a listener may remove itself while it is being
                    // notified.
                    listeners.toList().forEach { it.onInitializationError(consoleMessage.message()) }
                }
                // Returning false leaves the message to the WebView's default console handling.
                return false
            }
        }
    }

    /**
     * evaluateJavascript must run on the UI thread, so callers may suspend here from any
     * dispatcher. The null callback means the script's result is discarded.
     */
    override suspend fun evaluate(script: String) = withContext(Dispatchers.Main) {
        webView.evaluateJavascript(script, null)
    }

    override fun addJavascriptInterface(obj: Any, name: String) = webView.addJavascriptInterface(obj, name)

    override fun addListener(listener: JsInterfaceListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: JsInterfaceListener) {
        listeners.remove(listener)
    }

    /**
     * quote escapes each value and wraps it in double quotes, so a value containing quotes stays
     * one string literal; e.g. a"b becomes "a\"b".
     */
    override fun createOfferScript(baseUrl: String, userId: String, type: String) =
        "const HYPROfferController = new OfferController(${JSONObject.quote(baseUrl)}, " +
            "${JSONObject.quote(userId)}, ${JSONObject.quote(type)});"
}
