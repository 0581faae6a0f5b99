/*
 * The contract callers use to report a typed client error with a severity.
 */
package com.hyprmx.android.sdk.analytics

import storage.cache.ClientErrorType

interface ClientErrorControllerIf {
    fun sendClientError(type: ClientErrorType, message: String, severity: Int)
}
