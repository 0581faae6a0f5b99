package app.data.model

import org.json.JSONObject

object OfferParser {
    object ParamsParser {
        /** The trampoline's parameters, a JSON object of strings. */
        fun parse(params: String): Map<String, String> =
            JSONObject(params).let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
    }
}
