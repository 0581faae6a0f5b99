/*
 * Sends VAST tracking URLs by launching one coroutine per URL on the given scope and returning
 * without waiting for any of them.
 */
package vast

import com.hyprmx.android.sdk.network.NetworkController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a VAST ad's tracking URLs.
 */
internal class VastTracking(val networkController: NetworkController, private val scope: CoroutineScope) {
    fun track(urls: List<String>) = urls.forEach { scope.launch { VastTrackingRequest(this@VastTracking, it).send() } }
}
