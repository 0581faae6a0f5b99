/*
 * Drives a video player screen from a channel of view-state events, which are consumed in order on
 * a coroutine launched in the shared scope at construction. Play starts the video and a countdown
 * job. ToggleControls flips control visibility. Dismiss, Skip and Finish close the player.
 */
package videoplayer

import android.app.Activity
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class VideoPlayerPresenterImpl(
    val view: PlayerView,
    private val videoUrl: String,
    private val viewStateEvents: ReceiveChannel<ViewStateEvent>,
    private val scope: CoroutineScope,
) : VideoPlayerPresenter, CoroutineScope {

    /**
     * All launches inherit the supplied scope's context, so cancelling that scope stops both event
     * handling and the countdown.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private var lastPosition: Int = 0
    private var job : Job? = null

    init {

        launch {
            viewStateEvents.consumeEach { event ->
                when (event) {
                    is PlaybackPosition -> {
                        lastPosition = event.position
                    }
                    Play -> {
                        (view as VideoPlayerView).play(videoUrl)
                        job = launch { CountdownCoroutine(this@VideoPlayerPresenterImpl).countdown(this) }
                    }
                    ToggleControls -> {
                        //toggle control visibility
                        val controls = (view as VideoPlayerView).controls
                        // If there are no controls, the safe calls make this step do nothing.
                        controls?.visibility = if (controls?.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
                    }
                    Dismiss,
                    Skip,
                    Finish -> {
                        close()
                    }
                }
            }
        }
    }

    /**
     * Cancels the countdown first, then releases the player and finishes the host activity.
     */
    override fun close() {
        job?.cancel()
        (view as VideoPlayerView).release()
        (view.videoView.context as Activity).finish()
    }

    fun cancelJob() {
        job?.cancel()
    }
}
