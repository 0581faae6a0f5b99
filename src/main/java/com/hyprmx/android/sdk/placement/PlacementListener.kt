/*
 * Listener contracts for a placement's ad lifecycle; the rewarded variant adds a reward callback
 * to the same set.
 */
package com.hyprmx.android.sdk.placement

import app.placement.PlacementImpl
import com.hyprmx.android.sdk.core.HyprMXErrors

interface PlacementListener {
    fun onAdStarted(placement: PlacementImpl)
    fun onAdClosed(placement: PlacementImpl, finished: Boolean)
    fun onAdDisplayError(placement: PlacementImpl, hyprMXError: HyprMXErrors)
}

interface RewardedPlacementListener : PlacementListener {
    fun onAdRewarded(placement: PlacementImpl, rewardName: String, rewardValue: Int)
}
