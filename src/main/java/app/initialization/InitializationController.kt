package app.initialization

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import app.core.JsEngine
import app.core.JsInterfaceListener
import storage.cache.ClientErrorType
import app.parameters.PlatformData
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URL

/**
 * Controller used to bridge native/javascript side interactions during the initialization process.
 */
@SuppressLint("AddJavascriptInterface")
internal class InitializationController(
    private val jsEngine: JsEngine,
    private val platformData: PlatformData,
    private val errorCaptureController: ClientErrorControllerIf,
    private val context: Context,
    scope: CoroutineScope,
    threadAssert: ThreadAssert
) : InitializationCallback,
    JsInterfaceListener,
    CoroutineScope {
    /**
     * Coroutines launched here are children of the given scope, so cancelling that scope cancels
     * them.
     */
    override val coroutineContext: CoroutineContext = scope.coroutineContext + CoroutineName("InitializationController")

    /**
     * Receives the settings reported by javascript during the initialization process
     */
    internal lateinit var initializationDelegator: InitializationDelegator

    /**
     * Callback used to return a value when the initialization flow terminates
     */
    private var continuation: Continuation<InitializationResult>? = null

    init {
        // Registered at construction, so the @JavascriptInterface methods can be called from
        // script before initialize runs.
        jsEngine.addJavascriptInterface(this, "HYPRInitListener")
    }

    /**
     * Javascript initialized successfully
     */
    @JavascriptInterface
    fun initializationSuccessWithPlacements(placementsJsonString: String, version: Int) {
        platformData.jsVersion = version
        completeInitialization(InitializationResult.Success(placementsJsonString))
    }

    /**
     * Reports a failed javascript upgrade and waits for the initialization result
     */
    override suspend fun waitForJsError(error: String) = suspendCoroutine<InitializationResult> {
        // Replaces any pending continuation; the next completeInitialization call resumes this
        // one.
        continuation = it
        HyprMXLog.e(error)
        errorCaptureController.sendClientError(ClientErrorType.HYPRErrorTypeSDKInternalError, error, 4)
        launch {
            // JSONObject.quote escapes the message into a valid JS string literal, so quotes or
            // newlines in the error cannot break the script.
            val script = "HYPRInitializationController.javascriptUpgradeFailed(${JSONObject.quote(error)});"
            jsEngine.evaluate(script)
        }
    }

    /**
     * Completes initialization with the given error
     */
    override fun onInitializationError(error: String) {
        completeInitialization(InitializationResult.Error(error))
    }

    /**
     * Starts the initialization process in javascript and suspends until it completes.
     *
     * @param initializationDelegator   the delegate that will be used to trigger callbacks while
     *                                  initialization is processing
     * @param parameterCollector        the collector of initialization parameters
     */
    override suspend fun initialize(
        initializationDelegator: InitializationDelegator,
        parameterCollector: ParameterCollectorIf
    ): InitializationResult = suspendCoroutine {
        // Set before the script starts, so callbacks such as setCompletionEndpoint find the
        // lateinit already assigned.
        this.initializationDelegator = initializationDelegator
        continuation = it

        val baseUrl = URL(HyprMXProperties.baseUrl)
        val baseHost = if (baseUrl.port != -1) "${baseUrl.host}:${baseUrl.port}" else baseUrl.host

        jsEngine.addListener(this)
        launch {
            // The parameters are inserted verbatim as the argument, so their string form must be a
            // valid JavaScript expression.
            val script = """
          const HYPRInitializationController = new InitializationController("$baseHost");
          HYPRInitializationController.initialize(${parameterCollector.getParameters()});
          """
            jsEngine.evaluate(script)
        }
    }

    private fun completeInitialization(result: InitializationResult) {
        // Inside apply, this is the continuation, so the listener removal needs
        // this@InitializationController.
        continuation?.apply {
            // Cleared before resuming, so a second completion finds null and is reported instead
            // of resuming twice, which would throw IllegalStateException.
            continuation = null
            resume(result)
            jsEngine.removeListener(this@InitializationController)
        } ?: errorCaptureController.sendClientError(
            ClientErrorType.HYPRErrorTypeSDKInternalError,
            "Initialization received complete already. Ignoring ${result::class.java.simpleName}",
            4
        )
    }

    /**
     * Initialization failed
     */
    @JavascriptInterface
    fun initializationFailed(error: String) = if (error.contains("406")) {
        // Any error text containing "406" is reported as UnsupportedVersion; every other error is
        // reported as Error.
        completeInitialization(InitializationResult.UnsupportedVersion)
    } else {
        completeInitialization(InitializationResult.Error(error))
    }

    /**
     * Javascript is updated and version available
     */
    @JavascriptInterface
    fun updateJavascript(url: String, hash: Int, version: Int) {
        HyprMXLog.d("updateJavascript to version $hash")
        completeInitialization(InitializationResult.JavascriptUpdate(url, hash, version))
    }

    /**
     * Passes the Open Measurement SDK settings to the [initializationDelegator].
     */
    @JavascriptInterface
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        // Script calls arrive on a WebView bridge thread, so the work is moved into this
        // controller's coroutine context.
        launch {
            initializationDelegator.initializeOMSDK(omSdkUrl, omPartnerName, omApiVersion)
        }
    }

    /**
     * Set the completion end point
     */
    @JavascriptInterface
    fun setCompletionEndpoint(completionEndpoint: String) {
        launch {
            initializationDelegator.setCompletionEndpoint(completionEndpoint)
        }
    }

    /**
     * Set the duration update end point
     */
    @JavascriptInterface
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        launch {
            initializationDelegator.setDurationUpdateEndpoint(durationUpdateEndpoint)
        }
    }

    /**
     * Set the enable all logs flag on the HyprMXLog class
     */
    @JavascriptInterface
    fun setEnableAllLogs(enableAllLogs: Boolean) {
        launch {
            HyprMXLog.setAllLoggingEnabled(context, enableAllLogs)
        }
    }

    /**
     * Set the sharing end point
     */
    @JavascriptInterface
    fun setSharingEndpoint(sharingEndpoint: String) {
        launch {
            initializationDelegator.setSharingEndpoint(sharingEndpoint)
        }
    }
}
