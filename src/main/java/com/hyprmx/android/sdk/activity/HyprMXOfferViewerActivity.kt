/*
 * Shows the offer presentation held in shared state, finishing at once when none is set, and hands
 * back presses and destruction to the controller it builds.
 */
package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.os.Bundle
import app.state.PresentationState

class HyprMXOfferViewerActivity : Activity() {
    var controller: HyprMXBaseViewController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = PresentationState.offerPresentation?.let { HyprMXBaseViewController(this, it) } ?: return finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default back handling runs only when the controller does not return true.
        if (controller?.onBackPressed() != true) super.onBackPressed()
    }

    override fun onDestroy() {
        controller?.destroy()
        super.onDestroy()
    }
}
