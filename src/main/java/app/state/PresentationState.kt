/*
 * Defines plain holders for what each screen needs: an offer, a required-information form, or a
 * no-ad notice. A process-wide singleton keeps the current holder of each kind. Screens read from
 * the singleton after it has been set, and clear() drops all three at once.
 */
package app.state

import app.api.data.AdOffer
import app.core.ApplicationModule
import app.data.model.RequiredInformation
import app.data.model.UiComponents
import app.parameters.PlatformData
import app.presentation.PresentationEvents
import kotlinx.coroutines.channels.ReceiveChannel
import org.json.JSONObject
import vast.TrampolineEvent

class OfferPresentation(
    val applicationModule: ApplicationModule,
    val ad: AdOffer,
    val events: PresentationEvents,
    val omCustomData: String?,
    val timestamp: Long,
    val params: String,
    val trampolineEvents: ReceiveChannel<TrampolineEvent>,
    val offerScript: String
)

class RequiredInfoPresentation(
    val events: PresentationEvents,
    val deviceInfo: JSONObject,
    val platformData: PlatformData,
    val settings: JSONObject,
    val uiComponents: UiComponents,
    val requiredInformation: RequiredInformation
)

class NoAdPresentation(val events: PresentationEvents, val uiComponents: UiComponents)

/**
 * What the screens show: set before a screen starts, cleared when the ad is done.
 */
object PresentationState {
    var offerPresentation: OfferPresentation? = null
    var requiredInfoPresentation: RequiredInfoPresentation? = null
    var noAdPresentation: NoAdPresentation? = null

    /**
     * Clears all three holders, even if only one was in use.
     */
    fun clear() {
        offerPresentation = null
        requiredInfoPresentation = null
        noAdPresentation = null
    }
}
