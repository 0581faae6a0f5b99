package app.preload.cache

import android.content.Context
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import app.api.data.AdOffer
import app.core.JsEngine
import app.webview.ScriptRunner.Extensions.evaluateJavaScript
import app.webview.ScriptRunner.Extensions.pxToDp
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import storage.cache.ImageCacheManagerIf
import storage.cache.Result

/**
 *  A bridge between the cache controllers and the JavaScript API.
 */
internal class PreloadController (
    private val jsEngine: JsEngine,
    private val clientErrorController: ClientErrorControllerIf,
    private val cacheController: CacheController,
    private val mraidController: MraidControllerIf,
    private val imageCacheManager: ImageCacheManagerIf,
    applicationContext: Context,
    displayMetrics: DisplayMetrics = applicationContext.resources.displayMetrics,
    val screenWidth: Int = displayMetrics.widthPixels.pxToDp(applicationContext),
    val screenHeight: Int = displayMetrics.heightPixels.pxToDp(applicationContext),
    private val coroutineScope: CoroutineScope
) : CoroutineScope by coroutineScope {

    init {
        jsEngine.addListener(this, "HYPRCacheListener")
    }

    /**
     * Creates the JS PreloadController with the screen size in dp.
     */
    fun initialize() {
        launch {
            val script =
                "const HYPRPreloadController = new PreloadController($screenWidth, $screenHeight);"
            jsEngine.evaluateJavaScript(script)
        }
    }

    fun sendVastOffer(adToPreload: JSONObject, adData: String) {
        launch {
            val script = "HYPRPreloadController.cachedVastOfferWithDirective($adToPreload, $adData)"
            jsEngine.evaluateJavaScript(script)
        }
    }

    /**
     * Caches the asset at the given URL for the given ad.
     *
     * @param adId the ID of the Ad associated with this asset.
     * @param assetURL the URL of the asset to cache
     * @param cancelExistingDownloads Whether to cancel existing downloads for the Ad ID
     */
    @JavascriptInterface
    fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExistingDownloads: Boolean) {
        HyprMXLog.d("cacheVastAssetForOffer adId=$adId cancelExistingDownloads=$cancelExistingDownloads")
        launch {
            if (cancelExistingDownloads) {
                cacheController.cancelExistingDownloads(adId)
            }
            cacheController.cacheVastAsset(assetURL, adId)
        }
    }

    /**
     * Commits the offer that was already cached along with it's assets.
     * Updates both the ad and asset caches.
     */
    @JavascriptInterface
    fun commitVastOffer(adState: String, adId: String) {
        HyprMXLog.d("commitVastOffer offerState=$adState adId=$adId")
        launch {
            val adCacheEntity = cacheController.getAdCache(adId).apply {
                updateFromJson(adState)
            }

            cacheController.updateAdCache(adId, adCacheEntity)

            adCacheEntity.mediaAssetURL?.let { assetCacheURL ->
                val videoAssetCache = cacheController.getAssetCache(assetCacheURL)
                videoAssetCache.updateFromJson(adState)
                cacheController.updateAssetCache(assetCacheURL, videoAssetCache)
            }
        }
    }

    /**
     * Parses the MRAID ad and, when it has assets and a URL, hands it to the MRAID controller.
     *
     * @param adJSONString the JSON string that represents the desired ad.
     * @param placementName the identifier for the placement that issued this request.
     * @param requestPlacementTime is the starting time of the request for the placement
     * @param catalogFrameParams the catalog frame parameters
     */
    @JavascriptInterface
    fun onMraidOfferToPreload(adJSONString: String, placementName: String, requestPlacementTime: Long,
        catalogFrameParams: String) {
        launch {
            val entityResult =
                AdOffer.createAd(adJSONString, cacheOffer = true, clientErrorController = clientErrorController)
            if (entityResult !is Result.Success) {
                return@launch
            }

            val mraidAd = entityResult.value
            if (mraidAd.assets.isEmpty() || mraidAd.url == null) {
                return@launch
            }

            val postTotalTime = mraidController.calculateDelay(requestPlacementTime)
            val postPlacementParams = mraidController.buildParams(
                mraidAd,
                placementName,
                requestPlacementTime,
                postTotalTime
            )

            mraidController.sendOffer(
                mraidAd,
                placementName,
                catalogFrameParams,
                postPlacementParams
            )
        }
    }

    /**
     * Resets the cache, blocking until it is done.
     */
    @JavascriptInterface
    fun resetVastCache(): Boolean {
        HyprMXLog.d("resetVastCache")
        return runBlocking(Dispatchers.IO) { cacheController.resetCache() }
    }

    /**
     * Removes the cached offer for the given ad ID.
     */
    @JavascriptInterface
    fun removeVastOffer(adId: String) {
        launch {
            cacheController.removeVastOffer(adId)
        }
    }

    /**
     * Updates the cached VAST tag URL of the requested ad and sends its cached state back to JavaScript.
     */
    @JavascriptInterface
    fun retrieveVastOffer(adToPreload: String) {
        launch {
            val requestedOffer = JSONObject(adToPreload)

            val adId: String = requestedOffer.getString("id")
            val offerCache = cacheController.getAdCache(adId)
            val vastTagURL: String = requestedOffer.optString("vast_tag_url")
            if (vastTagURL.isNotEmpty() && vastTagURL != offerCache.url) {
                offerCache.url = vastTagURL
                cacheController.updateAdCache(adId, offerCache)
            }

            val offerState = offerCache.toJSONString()
            sendVastOffer(requestedOffer, offerState)
        }
    }

    /**
     * Caches the portrait image at the given URL.
     */
    @JavascriptInterface
    fun preloadPortraitImage(
        url: String,
        x: Int,
        y: Int,
        numRowsText: Boolean

    ) {
        launch {
            imageCacheManager.cacheImage(url)
        }
    }

    /**
     * Caches the UI image at the given URL.
     */
    @JavascriptInterface
    fun preloadUIImage(
        url: String,
        fontSize: Int,
        marginX: Int,
        lineSpacing: Float,
        showCall: Boolean,
        containerX: Int,
        containerY: Int
    ) {
        launch {
            imageCacheManager.cacheImage(url)
        }
    }
}
