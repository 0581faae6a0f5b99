/*
 * Declares delay measurement, parameter building and offer posting for MRAID preloading; only
 * posting suspends.
 */
package app.preload.cache

import app.api.data.MraidAd
import org.json.JSONObject

interface MraidControllerIf {
    fun calculateDelay(requestPlacementTime: Long): Long

    fun buildParams(mraidAd: MraidAd, placementName: String, requestPlacementTime: Long, postTotalTime: Long): JSONObject

    suspend fun sendOffer(mraidAd: MraidAd, placementName: String, catalogFrameParams: String, postPlacementParams: JSONObject)
}
