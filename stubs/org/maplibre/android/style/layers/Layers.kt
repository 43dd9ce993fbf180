// Stand-in for MapLibre's layers and their properties (see stubs/org/maplibre/android/MapLibre.kt):
// a layer keeps its source id and the properties it was given.
package org.maplibre.android.style.layers

/**
 * Records each layer property as its name and raw value in the layer's map, and a later value
 * under the same name replaces the earlier one.
 */
class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    val properties = mutableMapOf<String, Any?>()

    protected fun put(values: Array<out PropertyValue<*>>) {
        for (v in values) properties[v.name] = v.value
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { put(values) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): CircleLayer = apply { put(values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer = apply { put(values) }
}

object PropertyFactory {
    /**
     * Colors stay the given Int here, unlike MapLibre, which converts them into an rgba string.
     */
    @JvmStatic fun lineColor(color: Int) = PropertyValue("line-color", color)
    @JvmStatic fun lineWidth(width: Float) = PropertyValue("line-width", width)
    @JvmStatic fun lineJoin(join: String) = PropertyValue("line-join", join)
    @JvmStatic fun lineCap(cap: String) = PropertyValue("line-cap", cap)
    @JvmStatic fun circleRadius(radius: Float) = PropertyValue("circle-radius", radius)
    @JvmStatic fun circleColor(color: Int) = PropertyValue("circle-color", color)
    @JvmStatic fun circleStrokeColor(color: Int) = PropertyValue("circle-stroke-color", color)
    @JvmStatic fun circleStrokeWidth(width: Float) = PropertyValue("circle-stroke-width", width)
    @JvmStatic fun circlePitchAlignment(value: String) = PropertyValue("circle-pitch-alignment", value)
    @JvmStatic fun circleTranslateAnchor(value: String) = PropertyValue("circle-translate-anchor", value)
    @JvmStatic fun iconImage(name: String) = PropertyValue("icon-image", name)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconSize(size: Float) = PropertyValue("icon-size", size)
    @JvmStatic fun iconAnchor(anchor: String) = PropertyValue("icon-anchor", anchor)
}
