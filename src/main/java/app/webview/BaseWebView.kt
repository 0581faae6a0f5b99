/*
 * A WebView subclass with JavaScript turned on as soon as it is constructed.
 */
package app.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
class BaseWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
    }
}
