/*
 * Builds the SDK's controllers around one JS engine, one network controller and one client error
 * reporter, and wires them together. It also serves as the delegate that receives initialization
 * settings and hands out placements. The order of construction matters, because the cache,
 * initialization, preload and presentation controllers take the earlier fields as arguments.
 * initialize() runs the JS core's initialization; only when that succeeds does it initialize
 * preloading and presentation and register each placement the core reported. The settings the core
 * reports arrive through the delegator methods and collect in one JSON object that getSettings()
 * returns.
 */
package app.core

import android.content.Context
import app.analytics.ParameterControllerImpl
import app.api.data.AdOffer
import app.data.model.RequiredInformation
import app.data.model.UiComponents
import app.initialization.InitializationController
import app.initialization.InitializationDelegator
import app.initialization.InitializationResult
import app.parameters.CacheParameterCollector
import app.parameters.PlatformData
import app.placement.PlacementImpl
import app.powersave.PowerSaveModeListener
import app.preload.cache.AssetStore
import app.preload.cache.CacheController
import app.preload.cache.MraidController
import app.preload.cache.PreloadController
import app.presentation.DefaultPresentationController
import app.presentation.PresentationDelegate
import app.presentation.PresentationEvents
import app.state.NoAdPresentation
import app.state.OfferPresentation
import app.state.RequiredInfoPresentation
import com.hyprmx.android.sdk.analytics.ClientErrorController
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.utility.HyprMXProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import org.json.JSONArray
import org.json.JSONObject
import storage.cache.ImageCacheManager
import storage.cache.InternalStorageCacheSerializer
import vast.TrampolineEvent

/**
 * The start: creates the SDK's parts and joins them. Create it on the main thread.
 */
class ApplicationModule(val context: Context, val userId: String, val scope: CoroutineScope) :
    InitializationDelegator, InitializationDelegate, PresentationDelegate {
    val networkController = NetworkController()
    val jsEngine: JsEngine = WebViewJsEngine(context)
    val clientErrorController = ClientErrorController(networkController, scope)
    val platformData = PlatformData(context)
    /**
     * The cache controller loads its journal inside its constructor with runBlocking, so this line
     * blocks until storage has been read.
     */
    val cacheController = CacheController(
        context, AssetStore(context, "hyprmx_assets"), networkController,
        InternalStorageCacheSerializer("hyprmx_cache_journal", clientErrorController), scope
    )
    val mraidController = MraidController(networkController)
    private val powerSaveModeListener = PowerSaveModeListener(context)
    private val initializationController =
        InitializationController(jsEngine, platformData, clientErrorController, context, scope, ThreadAssert())
    /**
     * Images use a separate AssetStore folder from the VAST assets, so clearing one store leaves
     * the other's files in place.
     */
    private val preloadController = PreloadController(
        jsEngine, clientErrorController, cacheController, mraidController,
        ImageCacheManager(AssetStore(context, "hyprmx_images"), networkController), context, coroutineScope = scope
    )
    /**
     * The module itself is passed in two argument positions.
     */
    val presentationController = DefaultPresentationController(
        this, userId, clientErrorController, context, jsEngine, this, platformData, powerSaveModeListener, ThreadAssert(), scope
    )
    /**
     * Holds one instance per name. Each is created on its first lookup and never removed here.
     */
    private val placements = mutableMapOf<String, PlacementImpl>()
    /**
     * Collects the settings the JS core reports. Each setter overwrites its own key, so the last
     * report for a key wins.
     */
    private val settings = JSONObject()

    init {
        // One collector instance fills two constructor arguments below.
        val cacheParameters = CacheParameterCollector(cacheController)
        // The constructed controller is not kept in any field.
        ParameterControllerImpl(jsEngine, platformData, cacheParameters, mraidController, cacheParameters, powerSaveModeListener, scope)
    }

    /** Initializes the JS core; on success the preload and presentation controllers and the placements follow. */
    suspend fun initialize(): InitializationResult = initializationController.initialize(this, platformData).also {
        // Only Success leads to the follow-up steps. Error, UnsupportedVersion and
        // JavascriptUpdate are returned unchanged, with nothing further initialized.
        if (it is InitializationResult.Success) {
            preloadController.initialize()
            presentationController.initialize()
            // placementsJsonString must be a JSON array of objects that each have a name, e.g.
            // [{"name":"a"},{"name":"b"}] registers placements a and b. Malformed JSON or a
            // missing name throws JSONException out of initialize(), after preload and
            // presentation have already been initialized.
            val names = JSONArray(it.placementsJsonString)
            (0 until names.length()).forEach { i -> getPlacement(names.getJSONObject(i).getString("name")) }
        }
    }

    /**
     * getOrPut returns the existing instance for a known name, so a listener set on a placement
     * survives later lookups.
     */
    override fun getPlacement(placementName: String) = placements.getOrPut(placementName) { PlacementImpl(placementName) }

    /**
     * The three OM values are written together in one chained put.
     */
    override fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        settings.put("om_sdk_url", omSdkUrl).put("om_partner_name", omPartnerName).put("om_api_version", omApiVersion)
    }

    override fun setCompletionEndpoint(completionEndpoint: String) {
        settings.put("completion_endpoint", completionEndpoint)
    }

    override fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        settings.put("duration_update_endpoint", durationUpdateEndpoint)
    }

    override fun setSharingEndpoint(sharingEndpoint: String) {
        settings.put("sharing_endpoint", sharingEndpoint)
    }

    /**
     * Returns the live object, not a copy, so later setter calls also show up in a reference
     * obtained earlier.
     */
    fun getSettings() = settings

    fun getBaseUrl() = HyprMXProperties.baseUrl

    /**
     * PlatformData builds a new JSON object on each read, so callers can change the result without
     * affecting later reads.
     */
    fun getDeviceInfo() = platformData.deviceInfo

    /**
     * Only builds the data holder an offer screen reads; nothing is shown or started here.
     */
    fun createOfferPresentation(
        applicationModule: ApplicationModule, ad: AdOffer, events: PresentationEvents, omCustomData: String?,
        timestamp: Long, params: String, trampolineEvents: ReceiveChannel<TrampolineEvent>, offerScript: String
    ) = OfferPresentation(applicationModule, ad, events, omCustomData, timestamp, params, trampolineEvents, offerScript)

    /**
     * Likewise only bundles its arguments for the required-information screen.
     */
    fun createRequiredInfoPresentation(
        events: PresentationEvents, deviceInfo: JSONObject, platformData: PlatformData, settings: JSONObject,
        uiComponents: UiComponents, requiredInformation: RequiredInformation
    ) = RequiredInfoPresentation(events, deviceInfo, platformData, settings, uiComponents, requiredInformation)

    fun createNoOffersPresentation(events: PresentationEvents, uiComponents: UiComponents) = NoAdPresentation(events, uiComponents)
}
