/*
 * Posts an MRAID offer to its own URL, with the frame parameters merged with the placement
 * parameters. When the status is successful, it records the response body under the offer id. It
 * reports the ids of those recorded offers as a parameter; a failed post is only logged.
 */
package app.preload.cache

import app.api.data.MraidAd
import app.script.putAll
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preloads MRAID offers by posting the placement's parameters to the offer's URL, and reports the
 * preloaded offers as parameters.
 */
class MraidController(private val networkController: NetworkController) : MraidControllerIf, ParameterCollectorIf {
    /**
     * Maps offer id to response body. A later successful post for the same id overwrites the body.
     */
    private val preloadedOffers = ConcurrentHashMap<String, String>()

    /**
     * Milliseconds from the request time to now; e.g. a request at 1000 with the clock at 1250
     * gives 250.
     */
    override fun calculateDelay(requestPlacementTime: Long) = System.currentTimeMillis() - requestPlacementTime

    override fun buildParams(mraidAd: MraidAd, placementName: String, requestPlacementTime: Long, postTotalTime: Long) =
        JSONObject().put("placement_name", placementName).put("request_placement_time", requestPlacementTime)
            .put("post_total_time", postTotalTime)

    override suspend fun sendOffer(mraidAd: MraidAd, placementName: String, catalogFrameParams: String, postPlacementParams: JSONObject) {
        // Placement values are put over the frame parameters, so a key present in both takes the
        // placement value.
        val body = JSONObject(catalogFrameParams).apply { putAll(postPlacementParams) }
        // The offer's url must be non-null; a null url throws here, before any request is made.
        val response = networkController.postRequest(mraidAd.url!!, body.toString())
        if (response.isResponseCodeSuccessful) {
            preloadedOffers[mraidAd.id] = response.body
        } else {
            HyprMXLog.e("Preloading MRAID offer ${mraidAd.id} failed with ${response.code}")
        }
    }

    /**
     * Only the ids are reported, never the stored bodies.
     */
    override suspend fun getParameters(): JSONObject = JSONObject().put("preloaded_mraid_offers", JSONArray(preloadedOffers.keys))
}
