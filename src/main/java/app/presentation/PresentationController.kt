package app.presentation

import app.placement.PlacementImpl

interface PresentationController {
    fun initialize()
    fun showAd(placement: PlacementImpl)
}

/** What the screens report back to the JS core. */
interface PresentationEvents {
    fun onRequiredInfoCompleted(requiredInfoParams: String)
    fun onAdDismissed(shouldReward: Boolean)
    fun onAdRewarded()
    fun onRequiredInfoCancelled()
}

/** Knows the placements; the start implements it with [app.core.InitializationDelegate]. */
interface PresentationDelegate
