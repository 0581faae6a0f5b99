/*
 * Forwards WebView client events to an optional helper and does nothing when no helper is set. It
 * marks a crashed render process as handled so the app process is not ended. It also holds helpers
 * for dp and pixel conversion, for sending non-web URLs to another app, and for evaluating scripts
 * on a JsEngine.
 */
package app.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.JsEngine
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * A web view client that forwards what happens to its [clientListener].
 */
open class ScriptRunner : WebViewClient() {
    var clientListener: ScriptRunnerHelper? = null

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        clientListener?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // The helper receives only the URL, not the view.
        clientListener?.onPageFinished(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        clientListener?.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * Returning true tells the WebView the crash is handled; returning false would let the system
     * end the app. It returns true even when no helper is set.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        clientListener?.onRenderProcessGone(view)
        return true
    }

    /**
     * With no helper, false lets the WebView load the URL itself.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String) =
        clientListener?.shouldOverrideUrlLoading(view, url) ?: false

    interface ScriptRunnerHelper {
        fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String)
        fun onPageStarted(view: WebView, url: String, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onRenderProcessGone(view: WebView)

        /** By default the web view loads every URL itself. */
        fun shouldOverrideUrlLoading(view: WebView, url: String) = false

        object JavascriptUtils {
            /**
             * Rounds to the nearest pixel; e.g. 10 dp at density 2.625 is 26.25 + 0.5 = 26.75,
             * which truncates to 26.
             */
            fun dpToPx(dp: Int, context: Context) = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

            /** A URL that is not http(s) is handed to another app. */
            fun shouldOpenExternally(context: Context, url: String): Boolean {
                // Web URLs and about:blank stay in the WebView.
                if (url.startsWith("http://") || url.startsWith("https://") || url == "about:blank") return false
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: ActivityNotFoundException) {
                    HyprMXLog.e("No app opens $url", e)
                }
                // Returns true even when no app could open the URL, so the WebView still does not
                // load it.
                return true
            }
        }
    }

    object Extensions {
        suspend fun JsEngine.evaluateJavaScript(script: String) = evaluate(script)

        /**
         * Truncates rather than rounds; e.g. 27 px at density 2.625 is about 10.29, which gives
         * 10.
         */
        fun Int.pxToDp(context: Context) = (this / context.resources.displayMetrics.density).toInt()
    }
}
