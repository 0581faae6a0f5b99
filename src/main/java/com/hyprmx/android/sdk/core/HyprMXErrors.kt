/*
 * The error kinds passed to placement listeners when display fails.
 */
package com.hyprmx.android.sdk.core

enum class HyprMXErrors {
    DISPLAY_ERROR
}
