/*
 * Keeps two in-memory maps: VAST assets by URL and ads by id. A third map holds running download
 * jobs by asset URL. After each change the two caches are written to a JSON journal through the
 * serializer, and the constructor blocks to read that journal back. cacheVastAsset links an ad to
 * an asset, saves the link, and, if the file is not complete, downloads it and waits. The download
 * job removes itself from the job map and passes its result to processVideoDownloadResult.
 * resetCache cancels all downloads, empties both maps, deletes the stored files and removes the
 * journal.
 */
package app.preload.cache

import android.content.Context
import com.hyprmx.android.sdk.api.data.AdCacheEntity
import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import com.hyprmx.android.sdk.network.NetworkController
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import storage.cache.CacheResult
import storage.cache.CacheSerializer
import storage.cache.CacheUtils

/**
 * The VAST ad and asset caches. Every change is written to the journal, which is read back on
 * construction.
 */
class CacheController(
    private val context: Context,
    val storeProvider: AssetStore,
    private val networkController: NetworkController,
    private val serializer: CacheSerializer,
    scope: CoroutineScope
) : CoroutineScope by scope {
    private val assets = ConcurrentHashMap<String, AssetCacheEntity>()
    private val ads = ConcurrentHashMap<String, AdCacheEntity>()
    /**
     * retryDownload skips any URL present here, so it never starts a second download for an asset
     * that is already loading.
     */
    private val downloads = ConcurrentHashMap<String, Job>()

    /**
     * A live view of the map's values, not a snapshot.
     */
    val assetEntities: Collection<AssetCacheEntity> get() = assets.values

    init {
        // runBlocking holds the constructing thread until the journal has been read.
        val journal = runBlocking { serializer.loadCacheJournal(context) }
        journal.optJSONObject("assets")?.let { json ->
            json.keys().forEach { assets[it] = AssetCacheEntity.fromJSON(json.getJSONObject(it)) }
        }
        // Each ad is rebuilt from the object stored under its id.
        journal.optJSONObject("ads")?.let { json -> json.keys().forEach { ads[it] = AdCacheEntity(json.getJSONObject(it)) } }
    }

    /**
     * Rewrites the whole journal from both maps on every call, not just the entry that changed.
     */
    private suspend fun writeJournal() = serializer.writeCacheJournal(
        context,
        JSONObject().put("assets", JSONObject(assets.mapValues { it.value.toJSON() }))
            .put("ads", JSONObject(ads.mapValues { it.value.state })).toString()
    )

    /**
     * Cancels the download of every asset that lists this ad id. The assets themselves stay in the
     * cache.
     */
    fun cancelExistingDownloads(adId: String) = assets.values.filter { adId in it.adsToPreloadIdSet }
        .forEach { downloads.remove(it.assetUrl)?.cancel() }

    suspend fun cacheVastAsset(assetURL: String, adId: String) {
        // The ad id is added before the entity is saved, so the journal keeps the link even if the
        // download later fails.
        val entity = getAssetCache(assetURL).apply { adsToPreloadIdSet.add(adId) }
        updateEntity(assetURL, entity)
        // join makes the caller wait until the download finishes or is cancelled; an asset that is
        // already complete returns at once.
        if (!entity.cacheComplete) download(entity).join()
    }

    /**
     * Started lazily so that the job is stored in downloads before it runs. Otherwise a fast
     * download could remove its entry before that entry was added, leaving a finished job in the
     * map.
     */
    private fun download(entity: AssetCacheEntity) = launch(start = CoroutineStart.LAZY) {
        val file = storeProvider.file(CacheUtils.assetFileName(entity.assetUrl))
        val response = networkController.getRequest(entity.assetUrl, file)
        downloads.remove(entity.assetUrl)
        // Success records whether the content type starts with video/ and the file size in bytes;
        // e.g. video/mp4 of 5000000 bytes gives Success(true, 5000000).
        val result = if (response.isResponseCodeSuccessful) {
            CacheResult.Success(response.contentType?.startsWith("video/") == true, file.length())
        } else {
            // A response code of 0 marks the failure as retryable.
            CacheResult.Failure(retry = response.code == 0)
        }
        processVideoDownloadResult(result, entity)
    }.also {
        downloads[entity.assetUrl] = it
        it.start()
    }

    /** Starts again the downloads that are not complete and have failed fewer than three times. */
    fun retryDownload() = assets.values
        .filter { !it.cacheComplete && it.assetCachingFailures < 3 && !downloads.containsKey(it.assetUrl) }
        .forEach { download(it) }

    /**
     * An unknown id gets a new entity holding only that id. It is kept in memory but not written
     * to the journal until updateAdCache.
     */
    fun getAdCache(adId: String) = ads.getOrPut(adId) { AdCacheEntity(JSONObject().put("id", adId)) }

    suspend fun updateAdCache(adId: String, adCacheEntity: AdCacheEntity) {
        ads[adId] = adCacheEntity
        writeJournal()
    }

    /**
     * An unknown URL gets a new entity that is kept in memory; it is not written to the journal
     * until an update call.
     */
    fun getAssetCache(assetURL: String) = assets.getOrPut(assetURL) { AssetCacheEntity(assetURL) }

    suspend fun updateAssetCache(assetURL: String, entity: AssetCacheEntity) = updateEntity(assetURL, entity)

    suspend fun updateEntity(assetURL: String, entity: AssetCacheEntity) {
        assets[assetURL] = entity
        writeJournal()
    }

    /**
     * Returns only the first match, and the map's iteration order is not defined.
     */
    fun getEntityWithPreloadAdId(adId: String) = assets.values.firstOrNull { adId in it.adsToPreloadIdSet }

    /**
     * The map entry and the file are removed before the journal is rewritten.
     */
    suspend fun deleteEntity(entity: AssetCacheEntity) {
        assets.remove(entity.assetUrl)
        removeAssetFile(entity.assetUrl)
        writeJournal()
    }

    fun removeAssetFile(assetURL: String) = storeProvider.delete(CacheUtils.assetFileName(assetURL))

    /**
     * The ad is dropped from the ad map and, through removeAdFromAsset, from the assets before the
     * journal is saved.
     */
    suspend fun removeVastOffer(adId: String) {
        ads.remove(adId)
        removeAdFromAsset(adId)
        writeJournal()
    }

    /**
     * The return value reflects only whether the serializer deleted the journal.
     */
    suspend fun resetCache(): Boolean {
        // Running jobs are cancelled first, and only then is the job map emptied.
        downloads.values.forEach { it.cancel() }
        downloads.clear()
        assets.clear()
        ads.clear()
        storeProvider.clear()
        return serializer.deleteCacheJournal(context)
    }
}
