/*
 * Declares the contracts around JS core initialization. These are a callback that runs
 * initialization with a delegator and a parameter collector, a delegator that receives the
 * settings the core reports, and the closed set of outcomes initialization can end in.
 */
package app.initialization

import com.hyprmx.android.sdk.model.ParameterCollectorIf

interface InitializationCallback {
    suspend fun initialize(
        initializationDelegator: InitializationDelegator,
        parameterCollector: ParameterCollectorIf
    ): InitializationResult

    suspend fun waitForJsError(error: String): InitializationResult
}

/**
 * Receives the settings that the JS core reports while it initializes.
 */
interface InitializationDelegator {
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String)
    fun setCompletionEndpoint(completionEndpoint: String)
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String)
    fun setSharingEndpoint(sharingEndpoint: String)
}

/**
 * Sealed, so a when over the result can be exhaustive. Only Success carries the placements JSON.
 */
sealed class InitializationResult {
    data class Success(val placementsJsonString: String) : InitializationResult()
    data class Error(val error: String) : InitializationResult()
    object UnsupportedVersion : InitializationResult()
    data class JavascriptUpdate(val url: String, val hash: Int, val version: Int) : InitializationResult()
}
