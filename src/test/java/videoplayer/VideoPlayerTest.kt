/*
 * Caches a VAST video through the cache listener, then shows the same VAST offer three times,
 * closing it each time by a different path: Skip, playback completion and back press. Each pass
 * checks that the player plays the cached file, shows the countdown, hides its controls on click
 * and is stopped once the activity finishes. Afterwards it checks the tracking requests that
 * arrived and the error logged for the failing tracking URL.
 */
package videoplayer

import android.os.Looper
import android.view.View
import app.LocalServer
import app.js
import app.module
import app.preload.cache.retrieveAssetFilePath
import app.presentation.button
import app.presentation.find
import app.presentation.open
import app.waitFor
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {

    @Test
    fun cachedVastOfferPlaysCountsDownTracksAndCloses() = LocalServer().use { server ->
        val module = module(server)
        val video = "${server.url}/video/ad.mp4"
        module.js("HYPRCacheListener", "cacheVastAssetForOffer", "v1", video, false)
        // Caching must finish first so the player is given the local file rather than the remote
        // URL.
        waitFor { module.cacheController.getAssetCache(video).cacheComplete }
        val cachedFile = runBlocking { module.cacheController.retrieveAssetFilePath(video, module.context) }
        val ad = "{\"id\":\"v1\",\"type\":\"vast\",\"media_asset_url\":\"$video\"," +
            "\"tracking_urls\":[\"${server.url}/track\",\"${server.url}/missing/track\"]}"
        // Each closer gets the activity and the player and ends the offer one way: the Skip
        // button, a completion callback fired on the video view, or back.
        val closers = listOf<(HyprMXOfferViewerActivity, VideoPlayerView) -> Unit>(
            { activity, _ -> activity.button("Skip").performClick() },
            { _, player -> shadowOf(player.videoView).onCompletionListener.onCompletion(null) },
            { activity, _ -> activity.onBackPressed() }
        )
        for (close in closers) {
            module.js("HYPRPresentationListener", "showVastOffer", ad, 1L, "{}", "{}")
            val activity = open(HyprMXOfferViewerActivity::class.java).get()
            waitFor { activity.window.decorView.find(VideoPlayerView::class.java).isNotEmpty() }
            val player = activity.window.decorView.find(VideoPlayerView::class.java)[0]
            waitFor { shadowOf(player.videoView).videoURIString == cachedFile }

            shadowOf(player.videoView).setDuration(4200)
            // After 200 ms on the main looper with a 4200 ms duration set, the countdown reads
            // "5".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertEquals("5", player.countdown!!.text.toString())
            player.performClick()
            waitFor { player.controls!!.visibility == View.INVISIBLE }

            close(activity, player)
            waitFor { activity.isFinishing }
            // Every close path leaves the video view in the stopped state.
            assertEquals(ShadowVideoView.STOP, shadowOf(player.videoView).currentVideoState)
        }
        // Only the working /track URL is counted, one hit per pass: the /missing/track requests do
        // not start with "GET /track", so the total is 3.
        waitFor { server.requests.count { it.startsWith("GET /track") } == 3 }
        // A failed tracking request is logged with its URL under the SDK's log tag.
        waitFor { ShadowLog.getLogsForTag("HyprMX").any { it.msg == "Error sending vast tracking for url ${server.url}/missing/track" } }
    }
}
