package com.hyprmx.android.sdk.utility

import android.content.Context
import android.util.Log

/**
 * The SDK's log. Debug lines are written only while all logs are enabled.
 */
object HyprMXLog {
    private const val TAG = "HyprMX"
    private var allLoggingEnabled = false

    fun setAllLoggingEnabled(context: Context, enabled: Boolean) {
        allLoggingEnabled = enabled
    }

    fun d(message: String) {
        if (allLoggingEnabled) Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
