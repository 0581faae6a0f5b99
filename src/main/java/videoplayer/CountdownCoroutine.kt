/*
 * Refreshes the player's countdown with the video's remaining time every 200 ms until the given
 * scope stops being active.
 */
package videoplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class CountdownCoroutine(private val presenter: VideoPlayerPresenterImpl) {
    suspend fun countdown(coroutineScope: CoroutineScope) {
        with(coroutineScope) {
            while (isActive) {
                // The view is read again on each tick, and the cast throws if it is not a
                // VideoPlayerView.
                val view = presenter.view as VideoPlayerView
                view.countdown?.let {
                    with(view.videoView) {
                        // For example, a duration of 30000 and a position of 12500 shows 17500.
                        it.update(duration - currentPosition)
                    }
                }
                delay(200)
            }
        }
    }
}
