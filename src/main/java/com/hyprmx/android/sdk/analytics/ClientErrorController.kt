/*
 * Reports client errors: each one is logged at once, then posted as JSON to the client_errors path
 * of the base URL on the given coroutine scope, so the caller does not wait for the network.
 */
package com.hyprmx.android.sdk.analytics

import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import storage.cache.ClientErrorType

/**
 * Logs each client error and posts it to the base URL.
 */
class ClientErrorController(
    private val networkController: NetworkController,
    private val scope: CoroutineScope
) : ClientErrorControllerIf {

    override fun sendClientError(type: ClientErrorType, message: String, severity: Int) {
        HyprMXLog.e("Client error $type: $message")
        // The enum constant's name, not its ordinal, goes out as error_type.
        val report = JSONObject().put("error_type", type.name).put("message", message).put("severity", severity)
        scope.launch {
            networkController.postRequest("${HyprMXProperties.baseUrl}/client_errors", report.toString())
        }
    }
}
