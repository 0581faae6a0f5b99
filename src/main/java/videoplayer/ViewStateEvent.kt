package videoplayer

/** What the video player's view reports to its presenter. */
sealed interface ViewStateEvent

data class PlaybackPosition(val position: Int) : ViewStateEvent
object Play : ViewStateEvent
object ToggleControls : ViewStateEvent
object Dismiss : ViewStateEvent
object Skip : ViewStateEvent
object Finish : ViewStateEvent
