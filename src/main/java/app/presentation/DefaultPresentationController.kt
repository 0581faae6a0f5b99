/*
 * Bridges native ad presentation with a JavaScript presentation controller running in a JsEngine.
 * Native calls such as initialize, showAd and the dismiss, reward and required-info callbacks
 * become JS snippets, evaluated in coroutines launched on the supplied scope. JS calls back
 * through the @JavascriptInterface methods, registered under "HYPRPresentationListener". Those
 * methods build presentation objects, store them in PresentationState and start the matching
 * activity, or forward placement lifecycle events to the placement's listener. Trampoline events
 * from JS reach the current offer through a BroadcastChannel created for each offer, and
 * initialize must be evaluated first because every other snippet calls the
 * HYPRPresentationController const it declares.
 */
package app.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import app.state.PresentationState
import app.api.data.AdOffer
import app.data.model.OfferParser
import app.data.model.RequiredInformation
import app.data.model.UiComponents
import app.core.ApplicationModule
import app.core.InitializationDelegate
import app.core.JsEngine
import app.placement.PlacementImpl
import app.powersave.PowerSaveModeListener
import app.parameters.PlatformData
import storage.cache.ClientErrorType
import storage.cache.Result
import vast.TrampolineEvent
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * The class is its own CoroutineScope, so every bare launch below runs in the supplied scope's
 * context, tagged with this coroutine name.
 */
@SuppressLint("AddJavascriptInterface")
class DefaultPresentationController(
    private val applicationModule: ApplicationModule,
    val userId: String,
    val clientErrorController: ClientErrorControllerIf,
    val context: Context,
    private val jsEngine: JsEngine,
    val presentationDelegator: PresentationDelegate,
    val platformData: PlatformData,
    powerSaveModeListener: PowerSaveModeListener,
    assert: ThreadAssert,
    scope: CoroutineScope
) : PresentationController, PresentationEvents, CoroutineScope {
    /**
     * Built from the supplied scope, so cancelling that scope also cancels any JS evaluation or
     * activity start launched here that is still pending.
     */
    private val coroutineScope = scope + CoroutineName("DefaultPresentationController")
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    // Carries the trampoline events from the JS side to the offer being shown.
    var trampolineChannel: BroadcastChannel<TrampolineEvent>? = null
        /**
         * Replaced only in startOffer after a successful parse, so trampoline events always go to
         * the most recently started offer.
         */
        private set

    init {
        // Registered in init, so JS can call the interface methods below as soon as the object
        // exists, even before initialize has declared the JS controller.
        jsEngine.addJavascriptInterface(this, "HYPRPresentationListener")
    }

    override fun initialize() {
        launch {
            // JSONObject.put returns the object itself, so run yields the object, and its
            // toString, e.g. {"userId":"abc"}, serves directly as a JS object literal.
            val userIdParams = JSONObject().run {
                put("userId", userId)
            }
            jsEngine.evaluate(
                "const HYPRPresentationController = new PresentationController($userIdParams);"
            )
        }
    }

    override fun showAd(placement: PlacementImpl) {
        launch {
            // The placement name is inserted between single quotes, so it reaches JS as a string
            // literal.
            jsEngine.evaluate("HYPRPresentationController.showAd('${placement.name}');")
        }
    }

    override fun onRequiredInfoCompleted(requiredInfoParams: String) {
        launch {
            // The params string is inserted verbatim, so it must already be a valid JS expression,
            // such as a JSON object string.
            jsEngine.evaluate(
                "HYPRPresentationController.requiredInfoPresentationCompletedWithParams($requiredInfoParams);"
            )
        }
    }

    override fun onAdDismissed(shouldReward: Boolean) {
        // State is cleared synchronously, before the JS notification is even launched, so the
        // stored presentations are dropped whatever the JS side does.
        PresentationState.clear()
        launch {
            // Kotlin renders the Boolean as the JS literal true or false.
            jsEngine.evaluate("HYPRPresentationController.adDismissed($shouldReward);")
        }
    }

    override fun onAdRewarded() {
        launch {
            jsEngine.evaluate("HYPRPresentationController.adRewarded();")
        }
    }

    override fun onRequiredInfoCancelled() {
        launch {
            jsEngine.evaluate("HYPRPresentationController.requiredInfoPresentationCancelled();")
        }
    }

    /**
     * Each show*Offer entry point passes only the ad JSON, timestamp and params on to startOffer
     * inside a coroutine, and only the VAST variant also supplies omCustomData.
     */
    @JavascriptInterface
    fun showMraidOffer(
        adJSONString: String,
        uiComponentsString: String,
        placementName: String,
        timestamp: Long,
        params: String
    ) {
        launch {
            startOffer(adJSONString, timestamp, params)
        }
    }

    @JavascriptInterface
    fun showWebOffer(
        adJSONString: String,
        uiComponentsString: String,
        timestamp: Long,
        params: String
    ) {
        launch {
            startOffer(adJSONString, timestamp, params)
        }
    }

    @JavascriptInterface
    fun showWebtrafficOffer(
        adJSONString: String,
        uiComponentsString: String,
        timestamp: Long,
        params: String
    ) {
        launch {
            startOffer(adJSONString, timestamp, params)
        }
    }

    @JavascriptInterface
    fun showVastOffer(
        adJSONString: String,
        timestamp: Long,
        params: String,
        omCustomData: String
    ) {
        launch {
            startOffer(adJSONString, timestamp, params, omCustomData)
        }
    }

    /**
     * Parses the ad JSON through AdOffer.createAd. On success, it builds the offer presentation
     * with a fresh trampoline subscription and an offer script, stores it in PresentationState,
     * then starts the viewer activity. On failure it reports a non-rewarded dismissal, which
     * clears state and tells JS through onAdDismissed.
     */
    fun startOffer(adJsonString: String, timestamp: Long, params: String, omCustomData: String? = null) {
        when (val offer = AdOffer.createAd(adJsonString, true, clientErrorController)) {
            is Result.Success -> {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that
                // is not an Activity, such as the application context.
                val intent = Intent(context, HyprMXOfferViewerActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // Channel.BUFFERED gives the default buffer capacity, so sends from the
                // onTrampoline methods do not suspend until that buffer fills.
                trampolineChannel = BroadcastChannel(Channel.BUFFERED)
                // The subscription is opened before the presentation exists, so it receives every
                // trampoline event sent after this point. The presentation is stored before
                // startActivity runs.
                PresentationState.offerPresentation = applicationModule.createOfferPresentation(applicationModule, offer.value,
                    this, omCustomData, timestamp, params,
                    trampolineChannel!!.openSubscription(),
                    jsEngine.createOfferScript(
                        applicationModule.getBaseUrl(), userId, offer.value.type
                    )
                )
                context.startActivity(intent)
            }
            is Result.Failure -> {
                onAdDismissed(false)
            }
        }
    }

    @JavascriptInterface
    fun showRequiredInfo(
        requiredInfoString: String,
        uiComponentsString: String
    ) {
        launch {
            val intent = Intent(context, HyprMXRequiredInformationActivity::class.java)
                .apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

            // If parsing fails, no screen opens and JS is told the required-info step was
            // cancelled.
            when (val requiredInformation = RequiredInformation.parse(
                        requiredInfoString
                    )
                ) {
                is Result.Success -> {
                    // this@DefaultPresentationController is needed because a bare this inside
                    // launch would refer to the coroutine's own scope.
                    PresentationState.requiredInfoPresentation =
                        applicationModule.createRequiredInfoPresentation(
                            this@DefaultPresentationController,
                            applicationModule.getDeviceInfo(),
                            platformData,
                            applicationModule.getSettings(),
                            UiComponents.parse(uiComponentsString),
                            requiredInformation.value
                        )
                    context.startActivity(intent)
                }
                is Result.Failure -> {
                    HyprMXLog.e("Cancelling ad because Required Information is Invalid. ${requiredInformation.error}")
                    onRequiredInfoCancelled()
                }
            }
        }
    }

    @JavascriptInterface
    fun showNoAd(uiComponentsString: String) {
        launch {
            val intent = Intent(context, HyprMXNoOffersActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // The UI components string is parsed without a success check, unlike the
            // required-information case above.
            PresentationState.noAdPresentation = applicationModule.createNoOffersPresentation(
                this@DefaultPresentationController,
                UiComponents.parse(uiComponentsString)
            )
            context.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun adStarted(placementName: String) {
        launch {
            // presentationDelegator must also implement InitializationDelegate, or this cast
            // throws ClassCastException inside the coroutine. The same lookup is used by every
            // placement callback below.
            val placement = (presentationDelegator as InitializationDelegate).getPlacement(placementName)
            placement.listener?.onAdStarted(placement)
        }
    }

    @JavascriptInterface
    fun adCanceled(placementName: String) {
        launch {
            val placement = (presentationDelegator as InitializationDelegate).getPlacement(placementName)
            placement.listener?.onAdClosed(placement, false)
            // Only the cancel path clears PresentationState here, after the listener has been told
            // the ad closed with false.
            PresentationState.clear()
        }
    }

    @JavascriptInterface
    fun adFinished(placementName: String) {
        launch {
            val placement = (presentationDelegator as InitializationDelegate).getPlacement(placementName)
            // Reports the close with true, and PresentationState is left untouched.
            placement.listener?.onAdClosed(placement, true)
        }
    }

    @JavascriptInterface
    fun adRewarded(placementName: String, rewardText: String, rewardQuantity: String) {
        launch {
            val placement = (presentationDelegator as InitializationDelegate).getPlacement(placementName)
            val listener = placement.listener
            // Only rewarded listeners receive the reward, and other listener types get nothing.
            if (listener is RewardedPlacementListener) {
                // The quantity arrives as text and is converted with toInt, so "10" becomes 10
                // while "1.5" or "" throws NumberFormatException.
                listener.onAdRewarded(placement, rewardText, rewardQuantity.toInt())

            }
        }
    }

    @JavascriptInterface
    fun adDisplayError(placementName: String, errorMsg: String) {
        launch {
            val logMsg = "adDisplayError with error: $errorMsg"
            HyprMXLog.d(logMsg)
            val placement = (presentationDelegator as InitializationDelegate).getPlacement(placementName)
            // The raw JS message goes only to the log and the client error, while the listener
            // always gets the generic DISPLAY_ERROR.
            placement.listener?.onAdDisplayError(placement, HyprMXErrors.DISPLAY_ERROR)

            clientErrorController.sendClientError(
                ClientErrorType.HYPRErrorAdDisplay, logMsg, 2
            )
        }
    }

    @JavascriptInterface
    fun onTrampolineError(error: String) {
        launch {
            // If no offer has started yet, the channel is null and the event is dropped.
            trampolineChannel?.send(TrampolineEvent.TrampolineErrorEvent(error))
        }
    }

    @JavascriptInterface
    fun onTrampolineReceived(
        trampoline: String,
        completionUrl: String,
        sdkConfig: String,
        impressions: String
    ) {
        launch {
            // Only the trampoline string is parsed with OfferParser.ParamsParser, and the other
            // three strings are passed to the event unchanged.
            trampolineChannel?.send(
                TrampolineEvent.TrampolineReceivedEvent(
                    OfferParser.ParamsParser.parse(trampoline),
                    completionUrl,
                    sdkConfig,
                    impressions
                )
            )
        }
    }
}
