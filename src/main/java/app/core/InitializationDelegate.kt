/*
 * Declares the lookup that returns the placement object for a given name.
 */
package app.core

import app.placement.PlacementImpl

interface InitializationDelegate {
    fun getPlacement(placementName: String): PlacementImpl
}
