/*
 * Supplies device parameters (package name, device model and SDK level), plus a JS version number
 * held in a mutable field that defaults to 0.
 */
package app.parameters

import android.content.Context
import android.os.Build
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject

/**
 * The platform and device: the base parameters of every request.
 */
class PlatformData(private val context: Context) : ParameterCollectorIf {
    var jsVersion = 0

    val deviceInfo
        get() = JSONObject().put("bundle_id", context.packageName).put("device_model", Build.MODEL)
            .put("os_version", Build.VERSION.SDK_INT)

    /**
     * deviceInfo builds a new object on each read, so adding js_version here does not change later
     * reads.
     */
    override suspend fun getParameters(): JSONObject = deviceInfo.put("js_version", jsVersion)
}
