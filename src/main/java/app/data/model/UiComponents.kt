package app.data.model

import org.json.JSONObject

/** The texts a screen shows; missing ones are empty. */
class UiComponents(val title: String) {
    companion object {
        fun parse(uiComponentsString: String) = UiComponents(runCatching { JSONObject(uiComponentsString).optString("title") }.getOrDefault(""))
    }
}
