package app

import android.os.Looper
import app.core.ApplicationModule
import app.core.WebViewJsEngine
import com.hyprmx.android.sdk.utility.HyprMXProperties
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, for at most five seconds. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("Timed out")
}

/** An HTTP server on this machine: `/video*` answers a video, `/text*` text, `/missing*` 404. */
class LocalServer : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add("${exchange.requestMethod} $path ${exchange.requestBody.readBytes().decodeToString()}")
            val body = "content of $path".toByteArray()
            exchange.responseHeaders.add("Content-Type", if (path.startsWith("/video")) "video/mp4" else "text/plain")
            exchange.sendResponseHeaders(if (path.startsWith("/missing")) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://${server.address.address.hostAddress}:${server.address.port}"

    override fun close() = server.stop(0)
}

/** The start as an app makes it, pointed at [server]. */
fun module(server: LocalServer): ApplicationModule {
    HyprMXProperties.baseUrl = server.url
    return ApplicationModule(RuntimeEnvironment.getApplication(), "user-1", CoroutineScope(Dispatchers.Main))
}

private val ApplicationModule.webView get() = (jsEngine as WebViewJsEngine).webView

/** Plays the JS core: calls a method of an interface object that the SDK registered. */
fun ApplicationModule.js(name: String, method: String, vararg args: Any?): Any? {
    val target = shadowOf(webView).getJavascriptInterface(name)
    return target.javaClass.methods.first { it.name == method && it.parameterCount == args.size }.invoke(target, *args)
}

val ApplicationModule.lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript
