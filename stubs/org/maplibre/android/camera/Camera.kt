// Stand-in for MapLibre's camera classes (see stubs/org/maplibre/android/MapLibre.kt).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Unlike MapLibre's CameraPosition, this holds no bearing, tilt or padding.
 */
class CameraPosition(val target: LatLng?, val zoom: Double)

class CameraUpdate internal constructor(val target: LatLng, val zoom: Double)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate(latLng, zoom)
}
