// Stand-in for MapLibre's MapLibreMap and Projection (see stubs/org/maplibre/android/MapLibre.kt):
// keeps the style, the camera (moved at once, without animation) and the click listeners;
// projects with Web Mercator (512 px tiles) around the camera target at the centre of the view,
// and hit-tests point features of the queried layers within 24 dp.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class MapLibreMap internal constructor(private val view: MapView) {
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(null, 0.0)
        private set
    val projection = Projection()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    /**
     * Calls back at once on the same thread, whereas MapLibre loads the style asynchronously.
     */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style(builder.uri)
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    /**
     * Drops the callback while no style is set, whereas MapLibre calls it once the style has
     * loaded.
     */
    fun getStyle(callback: Style.OnStyleLoaded) {
        style?.let { callback.onStyleLoaded(it) }
    }

    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        cameraPosition = CameraPosition(update.target, update.zoom)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    internal fun click(point: LatLng) {
        clickListeners.any { it.onMapClick(point) }
    }

    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        val radius = 24f * view.resources.displayMetrics.density
        // With no layer ids this finds nothing, whereas MapLibre then queries all layers.
        return style.layers.filter { it.id in layerIds }.flatMap { layer ->
            val source = style.getSourceAs<GeoJsonSource>(layer.sourceId) ?: return@flatMap emptyList()
            source.featureCollection.features().orEmpty().filter { feature ->
                val p = feature.geometry() as? Point ?: return@filter false
                val screen = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
                (screen.x - point.x).pow(2) + (screen.y - point.y).pow(2) <= radius * radius
            }
        }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    inner class Projection {
        private fun worldSize() = 512.0 * 2.0.pow(cameraPosition.zoom) * view.resources.displayMetrics.density

        private fun x(lon: Double) = (lon + 180.0) / 360.0 * worldSize()

        private fun y(lat: Double): Double {
            val rad = Math.toRadians(lat)
            return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0 * worldSize()
        }

        private fun center() = cameraPosition.target ?: LatLng(0.0, 0.0)

        fun toScreenLocation(latLng: LatLng): PointF {
            val c = center()
            return PointF(
                (x(latLng.longitude) - x(c.longitude) + view.width / 2.0).toFloat(),
                (y(latLng.latitude) - y(c.latitude) + view.height / 2.0).toFloat(),
            )
        }

        fun fromScreenLocation(point: PointF): LatLng {
            val c = center()
            val wx = point.x - view.width / 2.0 + x(c.longitude)
            val wy = point.y - view.height / 2.0 + y(c.latitude)
            val lat = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * wy / worldSize()))) - PI / 2.0)
            return LatLng(lat, wx / worldSize() * 360.0 - 180.0)
        }
    }
}
