/*
 * Answers parameter requests coming from JavaScript in the engine. Each bridge method launches a
 * coroutine in the controller's own scope and gathers values from the injected collectors. It then
 * replies by evaluating a call to the named callback function. Callback names go into the script
 * as they are, string arguments are quoted as JSON literals, and parameter objects are spliced in
 * as JSON text. The bridge is registered in the constructor, so it exists as soon as the
 * controller is built.
 */
package app.analytics

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface

import app.core.JsEngine
import app.parameters.CacheParameterCollector
import app.parameters.VastCache
import app.powersave.PowerSaveModeListener
import app.script.evaluateScript
import app.script.putAll

import com.hyprmx.android.sdk.model.ParameterCollectorIf

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@SuppressLint("AddJavascriptInterface")
internal class ParameterControllerImpl(
    private val jsEngine: JsEngine,
    private val baseParameters: ParameterCollectorIf,
    private val vastParameters: ParameterCollectorIf,
    private val preloadedMraidParameters: ParameterCollectorIf,
    private val preloadedVastCache: VastCache,
    private val powerSaveModeListener: PowerSaveModeListener,
    scope: CoroutineScope
) : ParameterController, CoroutineScope {

    /**
     * Adds a name to the given scope's context, so work launched here uses that scope's dispatcher
     * and is cancelled along with its job.
     */
    override val coroutineContext = scope.coroutineContext + CoroutineName("ParameterControllerImpl")

    init {
        // Expose this controller to the JavaScript side under a fixed name
        jsEngine.addJavascriptInterface(this,
            "HYPRRequestParamListener"
        )
    }

    // Without VAST content the plain VAST parameters are used, otherwise the cached ones for that content
    suspend fun getVastParams(vastContent: String?) =
        if (vastContent.isNullOrEmpty()) {
            vastParameters.getParameters()
        } else {
            (preloadedVastCache as CacheParameterCollector).getCacheParameters(vastContent)
        }

    suspend fun getPreloadedParams() = preloadedMraidParameters.getParameters()

    @Suppress("unused")
    @JavascriptInterface
    fun getCacheParams(context: String, vastContent: String?, callback: String) {
        launch {
            // Combines the VAST parameters and the preloaded MRAID parameters into one JSON object
            // for a single callback argument.
            JSONObject().let {
                it.putAll(getVastParams(vastContent))
                it.putAll(getPreloadedParams())
                println(getVastParams(vastContent).toString())
                println(getPreloadedParams().toString())
                // With callback "cb" and context "a", the evaluated script is cb("a", {...}),
                // where the object is the merged parameters.
                jsEngine.evaluateScript("$callback(${JSONObject.quote(context)}, $it)")
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getCatalogFrameParams(placementName: String, callback: String) {
        launch {
            // The quoted placement name comes first, then the base parameters as a JSON object.
            jsEngine.evaluateScript("$callback(${JSONObject.quote(placementName)}, ${baseParameters.getParameters()})")
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getErrorParams(errorAsString: String, callback: String) {
        launch {
            jsEngine.evaluateScript("$callback(${JSONObject.quote(errorAsString)}, ${baseParameters.getParameters()})")
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getTrackingParams(placement: String, trackingURL: String, callback: String) {
        launch {
            // Two quoted strings, placement then tracking URL, come before the base parameters.
            jsEngine.evaluateScript("$callback(${JSONObject.quote(placement)}, ${JSONObject.quote(trackingURL)}, ${baseParameters.getParameters()})")
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getIsLowPowerEnabled(): Boolean {
        // Answered synchronously through the return value instead of a script callback.
        return powerSaveModeListener.isPowerSaveModeEnabled()
    }
}
