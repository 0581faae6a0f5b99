/*
 * Shows a simple screen with a title and a Close button when there is no ad. It reports a
 * dismissal without reward only when the activity is finishing.
 */
package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.state.PresentationState

class HyprMXNoOffersActivity : Activity() {
    /**
     * Read once, when the activity object is created; clearing the shared state afterwards does
     * not affect this screen.
     */
    private val presentation = PresentationState.noAdPresentation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // An empty or missing title falls back to the default text.
            addView(TextView(context).apply { text = presentation?.uiComponents?.title?.ifEmpty { null } ?: "No offers are available right now." })
            addView(Button(context).apply {
                text = "Close"
                setOnClickListener { finish() }
            })
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the activity is destroyed for a configuration change, so a
        // rotation does not report a dismissal.
        if (isFinishing) presentation?.events?.onAdDismissed(false)
    }
}
