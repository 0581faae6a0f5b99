/*
 * Builds a form in code from the required-information presentation in shared state, one text input
 * per field. It reports either the answers as a JSON string or a cancellation to that
 * presentation's events.
 */
package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.state.PresentationState
import org.json.JSONObject

/**
 * A field per piece of required information. Submit sends the answers once every required field
 * is filled in; cancel or back sends the cancellation.
 */
class HyprMXRequiredInformationActivity : Activity() {
    /**
     * Null makes onCreate finish at once and onDestroy report nothing.
     */
    private val presentation = PresentationState.requiredInfoPresentation
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presentation = presentation ?: return finish()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.addView(TextView(this).apply { text = presentation.uiComponents.title })
        val inputs = presentation.requiredInformation.fields.associateWith { field ->
            EditText(this).apply { hint = field.title }.also { form.addView(it) }
        }
        form.addView(Button(this).apply {
            text = "Submit"
            setOnClickListener {
                val answers = JSONObject()
                for ((field, input) in inputs) {
                    val value = input.text.toString()
                    // The first empty required field marks its input and stops the submit; nothing
                    // is sent and the screen stays open.
                    if (value.isEmpty() && field.required) {
                        input.error = "Required"
                        return@setOnClickListener
                    }
                    // Empty optional answers are left out rather than sent as empty strings.
                    if (value.isNotEmpty()) answers.put(field.name, value)
                }
                // Set before finishing so onDestroy does not also report a cancellation.
                completed = true
                presentation.events.onRequiredInfoCompleted(answers.toString())
                finish()
            }
        })
        form.addView(Button(this).apply {
            text = "Cancel"
            setOnClickListener { finish() }
        })
        setContentView(form)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A destroy that is not finishing, such as one for a configuration change, reports
        // nothing.
        if (isFinishing && !completed) presentation?.events?.onRequiredInfoCancelled()
    }
}
