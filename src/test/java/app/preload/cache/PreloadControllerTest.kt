/*
 * Exercises the preload cache end to end through the JS bridge against a local server. It covers
 * VAST asset downloads and their failure counts; committing, retrieving and removing offers; and
 * resetting the cache. It also covers the journal that a fresh cache controller reloads from app
 * files, MRAID preloads limited to valid offers, and image storage under hashed names.
 */
package app.preload.cache

import app.LocalServer
import app.core.ApplicationModule
import app.js
import app.lastScript
import app.module
import app.waitFor
import com.hyprmx.android.sdk.analytics.ClientErrorController
import com.hyprmx.android.sdk.network.NetworkController
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.cache.CacheUtils
import storage.cache.InternalStorageCacheSerializer

@RunWith(RobolectricTestRunner::class)
class PreloadControllerTest {
    /**
     * Returns the local path of a cached asset, or null when it is not cached.
     */
    private fun ApplicationModule.cachedPath(url: String) = runBlocking { cacheController.retrieveAssetFilePath(url, context) }

    /**
     * Builds a fresh cache controller on the same store name and journal file name, so what it
     * reports must come from what was stored.
     */
    private fun ApplicationModule.newCacheController() = CacheController(
        context, AssetStore(context, "hyprmx_assets"), NetworkController(),
        InternalStorageCacheSerializer("hyprmx_cache_journal", ClientErrorController(networkController, scope)), scope
    )

    @Test
    fun vastAssetsAreCachedCommittedAndRemoved() = LocalServer().use { server ->
        val module = module(server)
        val cache = module.cacheController
        val video = "${server.url}/video/1.mp4"
        module.js("HYPRCacheListener", "initialize")
        waitFor { module.lastScript != null }
        val metrics = module.context.resources.displayMetrics
        // The preload controller gets the screen size in density-independent pixels; for example
        // 1080 by 1920 pixels at density 3 gives 360, 640.
        assertEquals("const HYPRPreloadController = new PreloadController(" +
            "${(metrics.widthPixels / metrics.density).toInt()}, ${(metrics.heightPixels / metrics.density).toInt()});", module.lastScript)

        module.js("HYPRCacheListener", "cacheVastAssetForOffer", "ad1", video, false)
        waitFor { cache.getAssetCache(video).cacheComplete }
        assertEquals("content of /video/1.mp4", File(module.cachedPath(video)!!).readText())
        // A text reply to a video URL and a 404 each count one failure and leave nothing cached.
        for (failing in listOf("${server.url}/text/1.mp4", "${server.url}/missing/1.mp4")) {
            module.js("HYPRCacheListener", "cacheVastAssetForOffer", "ad2", failing, true)
            waitFor { cache.getAssetCache(failing).assetCachingFailures == 1 }
            assertFalse(cache.getAssetCache(failing).cacheComplete)
            assertNull(module.cachedPath(failing))
        }
        // Two more ads for the missing asset add one failure each, bringing its count to three.
        for (ad in listOf("ad4", "ad5")) module.js("HYPRCacheListener", "cacheVastAssetForOffer", ad, "${server.url}/missing/1.mp4", true)
        waitFor { cache.getAssetCache("${server.url}/missing/1.mp4").assetCachingFailures == 3 }

        module.js("HYPRCacheListener", "commitVastOffer", "{\"id\":\"ad3\",\"media_asset_url\":\"$video\"}", "ad3")
        // Committing ad3 with ad1's asset URL links ad3 to that asset alongside ad1.
        waitFor { cache.getAssetCache(video).adsToPreloadIdSet == setOf("ad1", "ad3") }
        assertEquals(video, cache.getAdCache("ad3").mediaAssetURL)
        module.js("HYPRCacheListener", "retrieveVastOffer", "{\"id\":\"ad3\",\"vast_tag_url\":\"${server.url}/tag\"}")
        waitFor { module.lastScript?.startsWith("HYPRPreloadController.cachedVastOfferWithDirective") == true }
        // The retrieve script carries the tag URL with slashes escaped as JSON writes them, and a
        // fresh controller reads the same URL back from the stored journal.
        assertTrue(module.lastScript!!.contains("\"vast_tag_url\":\"${server.url.replace("/", "\\/")}\\/tag\""))
        assertEquals("${server.url}/tag", module.newCacheController().getAdCache("ad3").url)

        module.js("HYPRCacheListener", "removeVastOffer", "ad1")
        // Removing one of two linked ads only unlinks it; removing the last one deletes the cached
        // file.
        waitFor { cache.getAssetCache(video).adsToPreloadIdSet == setOf("ad3") }
        module.js("HYPRCacheListener", "removeVastOffer", "ad3")
        waitFor { module.cachedPath(video) == null }
        assertTrue(cache.getAdCache("ad3").url == null)

        assertEquals(1, server.requests.count { it.startsWith("GET /text/1.mp4") })
        assertEquals(true, module.js("HYPRCacheListener", "resetVastCache"))
        assertTrue(cache.assetEntities.isEmpty())
        assertFalse(File(module.context.filesDir, "hyprmx_cache_journal").exists())
    }

    @Test
    fun journalSurvivesANewControllerAndABrokenOneIsReported() = LocalServer().use { server ->
        val module = module(server)
        val video = "${server.url}/video/2.mp4"
        module.js("HYPRCacheListener", "cacheVastAssetForOffer", "ad1", video, false)
        // Polls through a new controller each time until the stored journal shows the download
        // complete.
        waitFor { module.newCacheController().getAssetCache(video).cacheComplete }
        assertEquals(setOf("ad1"), module.newCacheController().getAssetCache(video).adsToPreloadIdSet)

        // An unparseable journal loads as an empty cache and is reported as a failure-to-load
        // client error.
        File(module.context.filesDir, "hyprmx_cache_journal").writeText("{broken")
        assertTrue(module.newCacheController().assetEntities.isEmpty())
        waitFor { server.requests.any { it.startsWith("POST /client_errors") && "HYPRErrorTypeFailureToLoad" in it } }
    }

    @Test
    fun onlyValidMraidOffersWithAssetsAndUrlArePreloaded() = LocalServer().use { server ->
        val module = module(server)
        // Only m2 has both a url and assets; the bad JSON, m0 without assets and m1 without url
        // are skipped, so only /mraid/2 is posted, with the catalog and placement name.
        for (ad in listOf("{not json", "{\"id\":\"m0\",\"url\":\"${server.url}/mraid/0\"}",
            "{\"id\":\"m1\",\"assets\":[\"a.js\"]}", "{\"id\":\"m2\",\"url\":\"${server.url}/mraid/2\",\"assets\":[\"a.js\"]}")) {
            module.js("HYPRCacheListener", "onMraidOfferToPreload", ad, "banner", System.currentTimeMillis(), "{\"catalog\":1}")
        }
        waitFor { runBlocking { module.mraidController.getParameters() }.toString() == "{\"preloaded_mraid_offers\":[\"m2\"]}" }
        val posts = server.requests.filter { it.startsWith("POST /mraid") }
        assertEquals(1, posts.size)
        assertTrue(posts[0].startsWith("POST /mraid/2 ") && "\"catalog\":1" in posts[0] && "\"placement_name\":\"banner\"" in posts[0])
    }

    @Test
    fun portraitAndUiImagesAreStored() = LocalServer().use { server ->
        val module = module(server)
        module.js("HYPRCacheListener", "preloadPortraitImage", "${server.url}/portrait.png", 1, 2, true)
        // Both image kinds land in the hyprmx_images directory under the SHA-1 hex of their URL.
        module.js("HYPRCacheListener", "preloadUIImage", "${server.url}/ui.png", 12, 3, 1.5f, true, 4, 5)
        val stored = { name: String -> File(module.context.filesDir, "hyprmx_images/" + CacheUtils.assetFileName("${server.url}/$name")) }
        waitFor { stored("portrait.png").exists() && stored("ui.png").exists() }
        assertEquals("content of /ui.png", stored("ui.png").readText())
    }
}
