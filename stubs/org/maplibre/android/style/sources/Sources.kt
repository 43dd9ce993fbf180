// Stand-in for MapLibre's sources (see stubs/org/maplibre/android/MapLibre.kt): a GeoJSON source
// keeps the features it was last given.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String, features: FeatureCollection) : Source(id) {
    var featureCollection: FeatureCollection = features
        private set

    fun setGeoJson(feature: Feature) {
        featureCollection = FeatureCollection.fromFeature(feature)
    }

    fun setGeoJson(features: FeatureCollection) {
        featureCollection = features
    }
}
