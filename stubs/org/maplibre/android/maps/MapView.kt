// Stand-in for MapLibre's MapView (see stubs/org/maplibre/android/MapLibre.kt): an empty view
// that hands out its MapLibreMap once created and passes a tap to the map's click listeners as
// the LatLng under the finger.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val pending = mutableListOf<OnMapReadyCallback>()
    private var created = false

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (created) callback.onMapReady(map) else pending += callback
    }

    fun onCreate(savedInstanceState: Bundle?) {
        created = true
        pending.toList().also { pending.clear() }.forEach { it.onMapReady(map) }
    }

    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit

    fun onDestroy() {
        created = false
        pending.clear()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            map.click(map.projection.fromScreenLocation(PointF(event.x, event.y)))
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
