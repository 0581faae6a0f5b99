/*
 * Builds the player screen in code: a full-size video under a top-end bar that holds the countdown
 * and a Skip button. Taps, skips, playback end and position are reported as events on the given
 * channel.
 */
package videoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import kotlinx.coroutines.channels.SendChannel

/**
 * A video with a countdown and a Skip button. Taps toggle the controls; it asks to play when
 * created and reports its position with each countdown update.
 */
@SuppressLint("ViewConstructor")
class VideoPlayerView(context: Context, private val events: SendChannel<ViewStateEvent>) : FrameLayout(context), PlayerView {
    val videoView = VideoView(context)
    val countdown: Countdown? = Countdown()
    val controls: LinearLayout? = LinearLayout(context)

    inner class Countdown : TextView(context) {
        fun update(remainingMs: Int) {
            // Rounds up to whole seconds and clamps negatives to zero: 4001 ms shows 5, 4000 shows
            // 4, and -200 shows 0.
            text = "${(remainingMs.coerceAtLeast(0) + 999) / 1000}"
            // Each update also reports the current playback position in milliseconds.
            events.trySend(PlaybackPosition(videoView.currentPosition))
        }
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        countdown?.setTextColor(Color.WHITE)
        controls?.addView(countdown)
        controls?.addView(Button(context).apply {
            text = "Skip"
            setOnClickListener { events.trySend(Skip) }
        })
        addView(controls, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setOnClickListener { events.trySend(ToggleControls) }
        videoView.setOnCompletionListener { events.trySend(Finish) }
        // Asks for playback as soon as the view exists; like every event here it goes through
        // trySend, which fails instead of suspending when the channel is full or closed.
        events.trySend(Play)
    }

    fun play(url: String) {
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }

    fun release() {
        videoView.stopPlayback()
    }
}
