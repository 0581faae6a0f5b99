package app.preload.cache

import android.content.Context
import storage.cache.CacheUtils

/**
 * Retrieve the assetFilePath for the assetUrl if the asset file exists.
 * Returns null on error.
 */
suspend fun CacheController.retrieveAssetFilePath(assetUrl: String, context: Context): String? {
    val fileName = CacheUtils.assetFileName(assetUrl)
    return try {
        val store = (storeProvider as? AssetStore) ?: return null
        if (!store.assetExists(fileName)) return null
        store.resolveAssetPath(fileName, context)
    } catch (exception: Exception) {
        null
    }
}
