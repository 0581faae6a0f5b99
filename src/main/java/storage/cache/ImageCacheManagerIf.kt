/*
 * Stores an image under a file named by the SHA-1 hex of its URL, downloading only when that file
 * is absent.
 */
package storage.cache

import app.preload.cache.AssetStore
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.utility.HyprMXLog

interface ImageCacheManagerIf {
    suspend fun cacheImage(url: String)
}

class ImageCacheManager(private val store: AssetStore, private val networkController: NetworkController) : ImageCacheManagerIf {
    override suspend fun cacheImage(url: String) {
        val file = store.file(CacheUtils.assetFileName(url))
        // A failed download is only logged; the caller is not told.
        if (!file.exists() && !networkController.getRequest(url, file).isResponseCodeSuccessful) {
            HyprMXLog.e("Could not cache image $url")
        }
    }
}
