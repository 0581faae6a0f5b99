/*
 * Defines two cache records that round-trip through JSON. One is kept per asset URL and holds
 * download bookkeeping plus the ids of the ads that use the asset; the other is kept per ad and
 * wraps the ad's state object itself.
 */
package com.hyprmx.android.sdk.api.data

import app.script.putAll
import org.json.JSONArray
import org.json.JSONObject

/**
 * A cached VAST asset and the ads that preload it.
 */
class AssetCacheEntity(val assetUrl: String) {
    var length = 0L
    var lastCacheDate = 0L
    var assetCachingFailures = 0
    var cacheComplete = false
    val adsToPreloadIdSet = mutableSetOf<String>()

    /** Links the ad whose state this is to the asset. */
    fun updateFromJson(adState: String) {
        // Only the state's id is kept; a missing or empty id changes nothing, and an id already
        // present is not added twice.
        JSONObject(adState).optString("id").takeIf { it.isNotEmpty() }?.let { adsToPreloadIdSet.add(it) }
    }

    fun toJSON(): JSONObject = JSONObject().put("url", assetUrl).put("length", length)
        .put("last_cache_date", lastCacheDate).put("asset_caching_failures", assetCachingFailures)
        .put("cache_complete", cacheComplete).put("ads", JSONArray(adsToPreloadIdSet))

    companion object {
        // Only url is required and throws when absent; any other missing field falls back to zero,
        // false or an empty ad set.
        fun fromJSON(json: JSONObject) = AssetCacheEntity(json.getString("url")).apply {
            length = json.optLong("length")
            lastCacheDate = json.optLong("last_cache_date")
            assetCachingFailures = json.optInt("asset_caching_failures")
            cacheComplete = json.optBoolean("cache_complete")
            json.optJSONArray("ads")?.let { ads -> (0 until ads.length()).forEach { adsToPreloadIdSet.add(ads.getString(it)) } }
        }
    }
}

/**
 * A cached VAST offer's state, as the JS core commits it.
 */
class AdCacheEntity(val state: JSONObject) {
    /**
     * An absent or empty vast_tag_url reads as null.
     */
    var url: String?
        get() = state.optString("vast_tag_url").ifEmpty { null }
        set(value) {
            state.put("vast_tag_url", value)
        }

    val mediaAssetURL: String? get() = state.optString("media_asset_url").ifEmpty { null }

    fun updateFromJson(adState: String) = state.putAll(JSONObject(adState))

    fun toJSONString() = state.toString()
}
