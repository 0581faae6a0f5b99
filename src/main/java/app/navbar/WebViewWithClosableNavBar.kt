package app.navbar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.webview.BaseWebView
import app.webview.ScriptRunner
import app.webview.ScriptRunner.ScriptRunnerHelper
import app.webview.ScriptRunner.ScriptRunnerHelper.JavascriptUtils
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * This is the popup window which allows clicks to open in a new browser window.
 * It shows a bar with a close button above the supplied [webView].
 *
 * @param context                 The activity context.
 * @param baseViewController      The controller launching this popup.
 * @param webView                 The webview to add to this popup.
 * @param webViewClient           The webview client for the supplied [webView]
 */
internal class WebViewWithClosableNavBar(
    context: Context,
    baseViewController: HyprMXBaseViewController,
    val webView: BaseWebView,
    val webViewClient: ScriptRunner
) : LinearLayout(context) {

    /**
     * The bar and the webView are stacked top to bottom, so the add order below decides which one
     * sits on top.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(Color.BLACK)

        val baseLayout = RelativeLayout(context)
        baseLayout.setBackgroundColor(Color.BLACK)
        val relativeLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            // Pins the close button to the left edge of the bar, vertically centred, with a 10dp
            // left margin.
            setMargins(JavascriptUtils.dpToPx(10, context), 0, 0, 0)
        }

        val closeButton = CloseButton(context).apply {
            setOnClickListener(CloseClickListener(baseViewController))
        }

        baseLayout.addView(closeButton, relativeLayoutParams)
        webView.setBackgroundColor(Color.BLACK)

        setupWebView(baseViewController)
        // Added first, so the 45dp full-width bar sits above the webView, which fills the
        // remaining height.
        addView(
            baseLayout,
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                JavascriptUtils.dpToPx(45, context)
            )
        )
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(baseViewController: HyprMXBaseViewController) {
        // With multiple windows off, links that ask for a new window load inside this same
        // webView.
        webView.settings.setSupportMultipleWindows(false)

        webViewClient.clientListener = object : ScriptRunnerHelper {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                HyprMXLog.e("Error loading url, $failingUrl with error message, $description")
                // A load error is handled like a back press: go back if there is history,
                // otherwise the same closePopup(true) call the close button makes.
                handleBackPress(baseViewController)
            }
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (JavascriptUtils.shouldOpenExternally(context, url)) {
                    // Blanks the page so a URL that opens externally is not also shown inside the
                    // popup.
                    view.loadUrl("about:blank")
                    baseViewController.closePopup(false)
                }
            }
            override fun onPageFinished(url: String) {
            }
            override fun onRenderProcessGone(view: WebView) {
                // Handled the same way as an external URL: blank the view, then call closePopup(false).
                view.loadUrl("about:blank")
                baseViewController.closePopup(false)
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        webView.webViewClient = webViewClient
    }

    internal fun destroy() {
        webView.destroy()
    }

    /**
     * Add the [webView] to the [resultMsg], and send to target
     *
     * @param resultMsg - message holding the [WebView.WebViewTransport]
     */
    internal fun handleCreateWindow(resultMsg: Message) {
        // Precondition: resultMsg.obj must hold a WebViewTransport, or this cast throws
        // ClassCastException.
        val webViewTransport: WebView.WebViewTransport = resultMsg.obj as WebView.WebViewTransport
        webViewTransport.webView = webView
        // The webView must be set on the transport before sending, because sending hands the
        // transport back to its target.
        resultMsg.sendToTarget()
    }

    internal fun loadUrl(clickThroughUrl: String) {
        webView.loadUrl(clickThroughUrl)
    }

    /**
     * Handles back button or close window logic
     *
     * @param baseViewController - for closing popup
     * @return true if navigation handled
     */
    internal fun handleBackPress(baseViewController: HyprMXBaseViewController): Boolean {
        if (webView.canGoBack()) {
            HyprMXLog.d(
                "HyprMXWebViewWithClosableNavBar " +
                    "WebView going back. WebView going back."
            )
            webView.goBack()
        } else {
            HyprMXLog.d(
                "HyprMXWebViewWithClosableNavBar - hiding and showing primary."
            )
            baseViewController.closePopup(true)
        }
        // Always returns true, even when closePopup(true) was called instead of navigating back.
        return true
    }

    private class CloseClickListener(val baseViewController: HyprMXBaseViewController) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            HyprMXLog.d("Closing new window.")
            baseViewController.closePopup(true)
        }
    }

    companion object {
        val factory: (Activity, HyprMXBaseViewController, BaseWebView, ScriptRunner) -> WebViewWithClosableNavBar =
            { activity, baseViewController, webView, client ->
                WebViewWithClosableNavBar(activity, baseViewController, webView, client)
            }
    }
}
