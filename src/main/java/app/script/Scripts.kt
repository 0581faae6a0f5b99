/*
 * Adds JSON key copying, which overwrites matching keys, and a JsEngine evaluate alias.
 */
package app.script

import app.core.JsEngine
import org.json.JSONObject

fun JSONObject.putAll(other: JSONObject) = other.keys().forEach { put(it, other.get(it)) }

suspend fun JsEngine.evaluateScript(script: String) = evaluate(script)
