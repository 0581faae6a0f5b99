/*
 * Drives the initialization handshake from both sides. The test starts initialize on the module's
 * scope and waits for the script that builds the core's initialization controller with the server
 * host. It then plays one kind of JS core answer and checks the result initialize returns. It also
 * checks that settings and the log switch sent by the core reach the module.
 */
package app.initialization

import android.webkit.ConsoleMessage
import app.LocalServer
import app.core.WebViewJsEngine
import app.js
import app.lastScript
import app.module
import app.waitFor
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    @Test
    fun handshakeEndsWithTheAnswerOfTheJsCore() = LocalServer().use { server ->
        val module = module(server)
        val host = server.url.removePrefix("http://")
        // Delivers an error-level console message from the core script; the expected result is an
        // error carrying that message text.
        val engineFailure = { (module.jsEngine as WebViewJsEngine).webView.let { shadowOf(it).webChromeClient }
            .onConsoleMessage(ConsoleMessage("core failed", "core.js", 1, ConsoleMessage.MessageLevel.ERROR)) }
        val answers = listOf<Pair<() -> Any?, InitializationResult>>(
            { module.js("HYPRInitListener", "initializationSuccessWithPlacements", "[{\"name\":\"rewarded\"}]", 7) } to
                InitializationResult.Success("[{\"name\":\"rewarded\"}]"),
            { module.js("HYPRInitListener", "initializationFailed", "HTTP 406") } to InitializationResult.UnsupportedVersion,
            { module.js("HYPRInitListener", "initializationFailed", "no fill") } to InitializationResult.Error("no fill"),
            { module.js("HYPRInitListener", "updateJavascript", "${server.url}/core.js", 3, 8) } to
                InitializationResult.JavascriptUpdate("${server.url}/core.js", 3, 8),
            engineFailure to InitializationResult.Error("core failed")
        )
        // Each answer runs a fresh initialize on the same module, so the handshake must restart
        // after every kind of ending.
        for ((answer, expected) in answers) {
            var result: InitializationResult? = null
            module.scope.launch { result = module.initialize() }
            waitFor { module.lastScript?.contains("new InitializationController(\"$host\")") == true }
            assertTrue(module.lastScript!!.contains("\"bundle_id\":\"tr.com.lanlelin.carpet.roller\""))
            answer()
            waitFor { result != null }
            assertEquals(expected, result)
        }
        // The version 7 from the successful answer stays on the module through the later rounds.
        assertEquals(7, module.platformData.jsVersion)
        assertEquals(module.getPlacement("rewarded"), module.getPlacement("rewarded"))

        // An answer after the handshake has already ended is reported to the server as a client
        // error.
        module.js("HYPRInitListener", "initializationFailed", "late")
        waitFor { server.requests.any { it.startsWith("POST /client_errors") && "Initialization received complete already" in it } }
    }

    @Test
    fun settingsFromTheJsCoreReachTheModule() = LocalServer().use { server ->
        val module = module(server)
        module.scope.launch { module.initialize() }
        waitFor { module.lastScript != null }
        module.js("HYPRInitListener", "initializeOMSDK", "${server.url}/om.js", "partner", "1.0")
        module.js("HYPRInitListener", "setCompletionEndpoint", "${server.url}/complete")
        module.js("HYPRInitListener", "setDurationUpdateEndpoint", "${server.url}/duration")
        module.js("HYPRInitListener", "setSharingEndpoint", "${server.url}/share")
        module.js("HYPRInitListener", "setEnableAllLogs", true)
        waitFor { module.getSettings().length() == 6 }
        assertEquals("${server.url}/share", module.getSettings().getString("sharing_endpoint"))
        HyprMXLog.d("shown")
        module.js("HYPRInitListener", "setEnableAllLogs", false)
        // Idles the main looper once so the disable call takes effect before the next debug line.
        waitFor { true }
        HyprMXLog.d("hidden")
        // Only the line written while all logs were enabled reaches the log.
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("HyprMX").map { it.msg })
    }
}
