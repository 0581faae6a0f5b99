/*
 * Builds the offer screen inside an activity. A frame layout holds the primary web view; a popup
 * window replaces it when the page opens one, and a video player is laid over it for VAST offers.
 * Work runs in a main-thread coroutine scope owned by this controller. One coroutine plays the
 * video; another consumes trampoline events, either loading the completion URL with its parameters
 * or finishing the activity on an error. destroy() cancels that scope, tears down both web views,
 * and reports the dismissal along with whether a trampoline was received.
 */
package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import app.navbar.WebViewWithClosableNavBar
import app.preload.cache.retrieveAssetFilePath
import app.state.OfferPresentation
import app.webview.BaseWebView
import app.webview.ScriptRunner
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import vast.TrampolineEvent
import vast.VastTracking
import videoplayer.Dismiss
import videoplayer.VideoPlayerPresenterImpl
import videoplayer.VideoPlayerView
import videoplayer.ViewStateEvent

/**
 * The offer presentation: the primary web view with the offer, the popup window it opens and,
 * for a VAST offer, the video.
 */
class HyprMXBaseViewController(private val activity: Activity, private val presentation: OfferPresentation) :
    CoroutineScope by MainScope() {
    private val layout = FrameLayout(activity)
    val webView = BaseWebView(activity)
    internal var popup: WebViewWithClosableNavBar? = null
        private set
    private var videoEvents: Channel<ViewStateEvent>? = null
    /**
     * Set once any trampoline has been received; destroy() passes this value on as the reward
     * flag.
     */
    private var shouldReward = false

    init {
        activity.setContentView(layout)
        layout.addView(webView)
        // Without this, the page's request for a new window would not reach onCreateWindow below.
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = object : ScriptRunner() {
            // Runs the offer script after every page load, including the completion URL loaded
            // later.
            override fun onPageFinished(view: WebView, url: String) = view.evaluateJavascript(presentation.offerScript, null)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // Any earlier popup is destroyed first, so at most one exists at a time. The
                // primary view stays hidden because the new popup replaces it.
                closePopup(false)
                val window = WebViewWithClosableNavBar.factory(
                    activity, this@HyprMXBaseViewController, BaseWebView(activity), ScriptRunner()
                )
                // The message is handed to the popup, which attaches the new window to its web
                // view. Returning true reports that the window was created.
                window.handleCreateWindow(resultMsg)
                layout.addView(window)
                webView.visibility = View.GONE
                popup = window
                return true
            }
        }
        // An offer without a url leaves the primary web view empty.
        presentation.ad.url?.let { webView.loadUrl(it) }
        if (presentation.ad.type == "vast") launch { playVideo() }
        launch {
            // The loop ends when the channel is closed or the scope is cancelled.
            for (event in presentation.trampolineEvents) when (event) {
                is TrampolineEvent.TrampolineReceivedEvent -> {
                    shouldReward = true
                    val url = Uri.parse(event.completionUrl).buildUpon()
                    // Each pair is appended as a query parameter after any query the completion
                    // URL already has; e.g. a=1 and b=2 add a=1&b=2.
                    event.params.forEach { (name, value) -> url.appendQueryParameter(name, value) }
                    webView.loadUrl(url.build().toString())
                }
                is TrampolineEvent.TrampolineErrorEvent -> {
                    HyprMXLog.e("Trampoline error: ${event.error}")
                    // Any trampoline error ends the screen.
                    activity.finish()
                }
            }
        }
    }

    /** Plays the cached file when the cache has it, else the media URL, and sends the tracking URLs. */
    private suspend fun playVideo() {
        // Without a media URL no player is created and videoEvents stays null, so back presses go
        // to the popup instead.
        val mediaUrl = presentation.ad.mediaAssetURL ?: return
        val module = presentation.applicationModule
        // Falls back to the remote media URL when the cache gives no local path.
        val url = module.cacheController.retrieveAssetFilePath(mediaUrl, activity) ?: mediaUrl
        // Unlimited capacity, so trySend from onBackPressed succeeds whenever the channel is open.
        val events = Channel<ViewStateEvent>(Channel.UNLIMITED).also { videoEvents = it }
        val player = VideoPlayerView(activity, events)
        layout.addView(player)
        VideoPlayerPresenterImpl(player, url, events, this)
        // Tracking starts right after the player has been set up.
        VastTracking(module.networkController, module.scope).track(presentation.ad.trackingUrls)
    }

    /** Hides and destroys the popup; shows the primary web view again when [showPrimary]. */
    fun closePopup(showPrimary: Boolean) {
        popup?.let {
            layout.removeView(it)
            it.destroy()
        }
        popup = null
        // Callers pass false when a new popup or teardown follows, so the primary view stays
        // hidden.
        if (showPrimary) webView.visibility = View.VISIBLE
    }

    /** The video, then the popup, handle back first. */
    fun onBackPressed(): Boolean = videoEvents?.trySend(Dismiss)?.isSuccess ?: popup?.handleBackPress(this) ?: false

    fun destroy() {
        // Cancels the coroutines first, so no trampoline event can load a URL into a web view that
        // is being destroyed.
        cancel()
        closePopup(false)
        webView.destroy()
        // Reported last, after all views have been released.
        presentation.events.onAdDismissed(shouldReward)
    }
}
