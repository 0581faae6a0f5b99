/*
 * Reads the system power manager's power-save flag fresh on every call; nothing is cached or
 * observed.
 */
package app.powersave

import android.content.Context
import android.os.PowerManager

class PowerSaveModeListener(private val context: Context) {
    fun isPowerSaveModeEnabled() = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
}
