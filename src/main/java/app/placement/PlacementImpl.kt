/*
 * Holds a placement's name and a listener that stays null until assigned.
 */
package app.placement

import com.hyprmx.android.sdk.placement.PlacementListener

class PlacementImpl(val name: String) {
    var listener: PlacementListener? = null
}
