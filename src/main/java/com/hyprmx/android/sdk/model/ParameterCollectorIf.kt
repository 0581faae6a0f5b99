/*
 * A source whose parameters are fetched, suspending, as a JSON object.
 */
package com.hyprmx.android.sdk.model

import org.json.JSONObject

interface ParameterCollectorIf {
    suspend fun getParameters(): JSONObject
}
