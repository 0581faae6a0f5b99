/*
 * A marker type for player views and a presenter that can be closed.
 */
package videoplayer

interface PlayerView

interface VideoPlayerPresenter {
    fun close()
}
