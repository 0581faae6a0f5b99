package app.data.model

import org.json.JSONArray
import org.json.JSONException
import storage.cache.Result

/**
 * The fields the user is asked to fill in before the ad, from a JSON array of
 * `{"name", "title", "required"}` objects.
 */
class RequiredInformation(val fields: List<Field>) {
    class Field(val name: String, val title: String, val required: Boolean)

    companion object {
        fun parse(requiredInfoString: String): Result<RequiredInformation> = try {
            val array = JSONArray(requiredInfoString)
            val fields = (0 until array.length()).map { array.getJSONObject(it) }
                .map { Field(it.getString("name"), it.optString("title", it.getString("name")), it.optBoolean("required", true)) }
            if (fields.isEmpty()) Result.Failure("No required information") else Result.Success(RequiredInformation(fields))
        } catch (e: JSONException) {
            Result.Failure(e.toString())
        }
    }
}
