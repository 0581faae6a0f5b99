package app.parameters

import app.preload.cache.CacheController
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import org.json.JSONArray
import org.json.JSONObject

interface VastCache

/**
 * The cache controller's VAST entries; for given VAST content, the entries whose asset it names.
 */
class CacheParameterCollector(private val cacheController: CacheController) : ParameterCollectorIf, VastCache {
    override suspend fun getParameters() = getCacheParameters(null)

    fun getCacheParameters(vastContent: String?): JSONObject = JSONObject().put(
        "vast_cache",
        JSONArray(cacheController.assetEntities.filter { vastContent == null || it.assetUrl in vastContent }.map { it.toJSON() })
    )
}
