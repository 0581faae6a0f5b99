package app.core

interface JsInterfaceListener {
    fun onInitializationError(error: String)
}

/**
 * Runs the JS core's scripts and exposes native objects to it.
 */
interface JsEngine {
    suspend fun evaluate(script: String)

    fun addJavascriptInterface(obj: Any, name: String)

    fun addListener(obj: Any, name: String) = addJavascriptInterface(obj, name)

    /** Listeners are told when the engine fails. */
    fun addListener(listener: JsInterfaceListener)

    fun removeListener(listener: JsInterfaceListener)

    fun createOfferScript(baseUrl: String, userId: String, type: String): String
}
