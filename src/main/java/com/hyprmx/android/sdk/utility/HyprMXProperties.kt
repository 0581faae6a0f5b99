package com.hyprmx.android.sdk.utility

object HyprMXProperties {
    /** The ad server that the JS core and the client error reports talk to. */
    var baseUrl = "http://localhost"
}
