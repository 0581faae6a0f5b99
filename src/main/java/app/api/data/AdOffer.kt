/*
 * Parses an ad offer from a JSON object into read-only fields. It wraps that parsing so that bad
 * JSON becomes a failure result and a reported client error instead of an exception.
 */
package app.api.data

import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import org.json.JSONException
import org.json.JSONObject
import storage.cache.ClientErrorType
import storage.cache.Result

typealias MraidAd = AdOffer

/**
 * An ad offer as the JS core sends it.
 */
class AdOffer(json: JSONObject) {
    val id: String = json.optString("id")
    val type: String = json.optString("type")
    /**
     * optString gives an empty string for a missing key, so a missing or empty url ends up as
     * null.
     */
    val url: String? = json.optString("url").ifEmpty { null }
    val mediaAssetURL: String? = json.optString("media_asset_url").ifEmpty { null }
    /**
     * A missing array gives an empty list, not null.
     */
    val assets = json.optJSONArray("assets").strings()
    val trackingUrls = json.optJSONArray("tracking_urls").strings()

    companion object {
        // The !! is reached only when the length is above zero, and that can only happen when the
        // receiver is non-null.
        private fun org.json.JSONArray?.strings() = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }

        fun createAd(adJSONString: String, cacheOffer: Boolean, clientErrorController: ClientErrorControllerIf): Result<AdOffer> =
            try {
                Result.Success(AdOffer(JSONObject(adJSONString)))
            } catch (e: JSONException) {
                // A parse error, from the string itself or from reading an array element, is
                // reported first. It is then returned as a Failure carrying the exception text.
                clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeSDKInternalError, "Invalid ad: $e", 2)
                Result.Failure(e.toString())
            }
    }
}
