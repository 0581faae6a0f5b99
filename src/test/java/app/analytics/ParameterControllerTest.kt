/*
 * Checks through the JS bridge that each parameter request is answered by an evaluated script
 * calling back with the request's first argument and a JSON object of program state. Cache
 * parameters are narrowed to the assets named in the given content. The low power query follows
 * the system power-save mode.
 */
package app.analytics

import android.content.Context
import android.os.PowerManager
import app.LocalServer
import app.js
import app.lastScript
import app.module
import app.waitFor
import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParameterControllerTest {

    @Test
    fun requestsAreAnsweredWithWhatTheProgramHolds(): Unit = LocalServer().use { server ->
        val module = module(server)
        runBlocking {
            for (url in listOf("${server.url}/video/a.mp4", "${server.url}/video/b.mp4")) {
                module.cacheController.updateEntity(url, AssetCacheEntity(url))
            }
        }
        // Each answer passes a fresh callback name, cb1, cb2 and so on, and waits for a script
        // starting with that name, so an earlier answer cannot satisfy a later wait.
        var calls = 0
        val answer = { method: String, args: Array<Any?> ->
            val callback = "cb${++calls}"
            module.js("HYPRRequestParamListener", method, *args, callback)
            waitFor { module.lastScript?.startsWith("$callback(") == true }
            module.lastScript!!
        }

        val all = answer("getCacheParams", arrayOf<Any?>("ctx", null))
        assertTrue(all.startsWith("cb1(\"ctx\", {") && "a.mp4" in all && "b.mp4" in all && "preloaded_mraid_offers" in all)
        // Content naming a.mp4 in a MediaFile element narrows the cache parameters to that asset
        // alone.
        val forContent = answer("getCacheParams", arrayOf<Any?>("ctx", "<MediaFile>${server.url}/video/a.mp4</MediaFile>"))
        assertTrue("a.mp4" in forContent && "b.mp4" !in forContent)
        for ((method, args) in listOf(
            "getCatalogFrameParams" to arrayOf<Any?>("rewarded"),
            "getErrorParams" to arrayOf<Any?>("oops"),
            "getTrackingParams" to arrayOf<Any?>("rewarded", "${server.url}/track")
        )) {
            val script = answer(method, args)
            // calls already equals this answer's number, so the script must begin with that
            // callback and the request's first argument.
            assertTrue(script, script.startsWith("cb$calls(\"${args[0]}\", "))
            assertTrue(script, "\"bundle_id\":\"tr.com.lanlelin.carpet.roller\"" in script && "\"js_version\":0" in script)
        }

        assertEquals(false, module.js("HYPRRequestParamListener", "getIsLowPowerEnabled"))
        shadowOf(module.context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        assertEquals(true, module.js("HYPRRequestParamListener", "getIsLowPowerEnabled"))
    }
}
