package app.preload.cache

import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import com.hyprmx.android.sdk.utility.HyprMXLog
import storage.cache.CacheResult
import storage.cache.CacheUtils

/**
 * Process result of video download/caching.
 * @param downloadResult Download result to be handled (Success or Failure)
 * @param urlEntity AssetCacheEntity for retrying asset failure if necessary.
 */
suspend fun CacheController.processVideoDownloadResult(downloadResult: CacheResult, urlEntity: AssetCacheEntity): Boolean {
    val contentUrl = urlEntity.assetUrl
    try {
        when (downloadResult) {
            is CacheResult.Success -> {
                if (downloadResult.playable) {
                    HyprMXLog.d("Video successfully cached for url: $contentUrl")
                    urlEntity.length = downloadResult.length
                    urlEntity.lastCacheDate = CacheUtils.currentDate()
                    urlEntity.assetCachingFailures = 0
                    urlEntity.cacheComplete = true
                } else {
                    HyprMXLog.d("Video is not playable for url: $contentUrl")
                    // Unplayable video: remove its file and count a failure
                    removeAssetFile(contentUrl)
                    urlEntity.assetCachingFailures += 1
                }
                // Update metadata row for this file.
                updateEntity(contentUrl, urlEntity)
            }
            is CacheResult.Failure -> {
                HyprMXLog.w("Error caching video for url: $contentUrl")
                urlEntity.apply {
                    assetCachingFailures++
                }
                if (downloadResult.retry) {
                    removeAssetFile(contentUrl)
                }
                // If we have failed 3 times, give up
                if (urlEntity.assetCachingFailures <= 2) {
                    if (downloadResult.retry) retryDownload()
                    return true
                }
            }
        }
    } catch (exception: IllegalStateException) {
        HyprMXLog.e("Exception while putting video to disk", exception)
    }

    return false
}
