/*
 * Sends one VAST tracking GET request through the tracking's network controller and only logs when
 * the response code is unsuccessful.
 */
package vast

import com.hyprmx.android.sdk.utility.HyprMXLog

internal class VastTrackingRequest(private val tracking: VastTracking, private val url: String) {
    suspend fun send() {
        val response = tracking.networkController.getRequest(url)

        if (!response.isResponseCodeSuccessful) {
            HyprMXLog.e("Error sending vast tracking for url $url")
        }
    }

}
