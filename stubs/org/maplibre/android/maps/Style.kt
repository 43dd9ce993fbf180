// Stand-in for MapLibre's Style (see stubs/org/maplibre/android/MapLibre.kt): keeps the style URI,
// the sources, the layers in drawing order (bottom first) and the images.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/**
 * Keeps a style's sources, images and bottom-first layers in memory; addSource replaces a source
 * with the same id, unlike MapLibre, which throws for a duplicate id.
 */
class Style internal constructor(val uri: String) {
    private val sources = linkedMapOf<String, Source>()
    private val images = mutableMapOf<String, Bitmap>()
    val layers = mutableListOf<Layer>()

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun addLayer(layer: Layer) {
        layers += layer
    }

    fun addLayerAbove(layer: Layer, above: String) {
        layers.add(layers.indexOfFirst { it.id == above } + 1, layer)
    }

    fun addLayerBelow(layer: Layer, below: String) {
        layers.add(layers.indexOfFirst { it.id == below }.coerceAtLeast(0), layer)
    }

    fun getImage(id: String): Bitmap? = images[id]

    fun addImage(id: String, image: Bitmap) {
        images[id] = image
    }

    class Builder {
        internal var uri = ""
        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
