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
        if (!storeProvider.assetExists(fileName)) return null
        storeProvider.resolveAssetPath(fileName, context)
    } catch (exception: Exception) {
        null
    }
}
