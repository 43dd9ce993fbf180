/*
 * Draws a recorded track on a MapLibre map inside Compose: the points become a blue line plus a
 * circle on the newest point, located photos become camera icons, and the camera follows the
 * newest point. MapLibreTrackingMap hosts a remembered MapView and, on each update, loads the
 * style once, creates sources and layers through the ensure functions, then pushes data through
 * updateRoute and updatePhotos and moves the camera through followLatestPointIfNeeded. The follow
 * position and time live in remembered states that are handed into the follow function. From
 * bottom to top the layers are route, photos, then last point. rememberMapViewWithLifecycle
 * forwards screen lifecycle events to the MapView and destroys it on dispose.
 */
package de.norverel.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import de.norverel.data.db.PhotoEntity
import de.norverel.data.db.TrackPointEntity

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Each id links an ensure function to its update function; the layer ids are also the anchors for
 * addLayerAbove and addLayerBelow and the filter for queryRenderedFeatures.
 */
private const val ROUTE_SOURCE_ID = "route-source"

private const val LAST_POINT_SOURCE_ID = "last-point-source"
private const val LAST_POINT_LAYER_ID = "last-point-layer"

private const val ROUTE_LAYER_ID = "route-layer"
private const val PHOTO_SOURCE_ID = "photo-source"
private const val PHOTO_LAYER_ID = "photo-layer"
private const val PHOTO_ICON_ID = "photo-icon"
/**
 * Feature property that carries a photo's image URI from updatePhotos to the click handler.
 */
private const val PHOTO_URI_PROP = "uri"

@Composable
fun MapLibreTrackingMap(
    modifier: Modifier = Modifier,
    styleUrl: String,
    points: List<TrackPointEntity>,
    photos: List<PhotoEntity> = emptyList(),
    onPhotoClick: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // Position and time of the last camera follow; null lat or lon means no follow has happened
    // yet, which makes the next follow zoom to 16.
    val lastFollowLat = remember { mutableStateOf<Double?>(null) }
    val lastFollowLon = remember { mutableStateOf<Double?>(null) }
    val lastFollowAtMs = remember { mutableStateOf(0L) }
    val mapView = rememberMapViewWithLifecycle()
    val mapRef = remember { mutableStateOf<org.maplibre.android.maps.MapLibreMap?>(null) }
    // With styleLoading true and styleReady false, neither branch below runs, so updates that
    // arrive during loading draw nothing; the style callback draws the points and photos captured
    // when setStyle was called.
    val styleReady = remember { mutableStateOf(false) }
    val styleLoading = remember { mutableStateOf(false) }

    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { view ->
            view.getMapAsync { map ->
                // Style laden
                if (!styleReady.value && !styleLoading.value) {
                    styleLoading.value = true
                    Log.i("MapLibre", "Loading style: $styleUrl")
                    map.setStyle(Style.Builder().fromUri(styleUrl)) { style ->
                        Log.i("MapLibre", "✅ Style loaded OK")
                        // Order matters: the last-point layer is placed above ROUTE_LAYER_ID and
                        // the photo layer below LAST_POINT_LAYER_ID, so both anchors must exist
                        // first.
                        ensureRouteLayer(style)
                        ensureLastPointLayer(style)
                        // Setting styleReady here sends every later update down the data-only
                        // branch.
                        styleReady.value = true
                        ensurePhotoLayer(style, context)
                        updateRoute(style, points)
                        updatePhotos(style, photos)
                        followLatestPointIfNeeded(map, points, lastFollowLat, lastFollowLon, lastFollowAtMs)
                    }
                } else if (styleReady.value) {
                    // Style bereits da → nur Daten updaten
                    map.getStyle { style ->
                        updateRoute(style, points)
                        updatePhotos(style, photos)
                        followLatestPointIfNeeded(map, points, lastFollowLat, lastFollowLon, lastFollowAtMs)
                    }
                }

                // Click-Listener nur einmal registrieren
                if (mapRef.value == null) {
                    mapRef.value = map
                    map.addOnMapClickListener { latLng ->
                        val style = map.style ?: return@addOnMapClickListener false
                        val screenPoint = map.projection.toScreenLocation(latLng)
                        // Only rendered features of the photo layer at the tapped screen point are
                        // checked; returning true consumes the click, false passes it on.
                        val features = map.queryRenderedFeatures(screenPoint, PHOTO_LAYER_ID)
                        val first = features.firstOrNull()
                        val uri = first?.getStringProperty(PHOTO_URI_PROP)
                        if (!uri.isNullOrBlank()) {
                            onPhotoClick(uri)
                            true
                        } else {
                            false
                        }
                    }
                }
            }
        }
    )

    DisposableEffect(Unit) {
        onDispose { }
    }
}


/**
 * Adds an empty GeoJSON route source and a round-joined line layer on it, each only if missing, so
 * a second call on the same style adds nothing.
 */
private fun ensureRouteLayer(style: org.maplibre.android.maps.Style) {
    if (style.getSource(ROUTE_SOURCE_ID) == null) {
        style.addSource(GeoJsonSource(ROUTE_SOURCE_ID, FeatureCollection.fromFeatures(emptyArray())))
    }

    if (style.getLayer(ROUTE_LAYER_ID) == null) {
        val layer = LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID).withProperties(
            PropertyFactory.lineColor(Color.parseColor("#1976D2")),
            PropertyFactory.lineWidth(4f),
            PropertyFactory.lineJoin("round"),
            PropertyFactory.lineCap("round")
        )
        style.addLayer(layer)
    }
}

private fun updateRoute(style: org.maplibre.android.maps.Style, points: List<TrackPointEntity>) {
    Log.i("MapLibre", "in update route: size=${points.size}")

    // Returns early while the ensure functions have not yet created the sources.
    val routeSource = style.getSourceAs<GeoJsonSource>(ROUTE_SOURCE_ID) ?: return
    val lastSource = style.getSourceAs<GeoJsonSource>(LAST_POINT_SOURCE_ID) ?: return

    val last = points.lastOrNull()
    if (last == null) {
        lastSource.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
    } else {
        lastSource.setGeoJson(
            Feature.fromGeometry(Point.fromLngLat(last.lon, last.lat))
        )
    }

    // A LineString needs at least two positions, so with zero or one point the line is cleared
    // while a single point still shows as the circle.
    if (points.size < 2) {
        routeSource.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
        return
    }

    // GeoJSON points take longitude first, then latitude.
    val lineString = LineString.fromLngLats(points.map { Point.fromLngLat(it.lon, it.lat) })
    routeSource.setGeoJson(Feature.fromGeometry(lineString))
}


private fun ensureLastPointLayer(style: Style) {
    if (style.getSource(LAST_POINT_SOURCE_ID) == null) {
        style.addSource(
            GeoJsonSource(LAST_POINT_SOURCE_ID, FeatureCollection.fromFeatures(emptyArray()))
        )
    }

    if (style.getLayer(LAST_POINT_LAYER_ID) == null) {
        // The "map" pitch alignment keeps the circle flat on the map plane when the camera is
        // tilted.
        val layer = CircleLayer(LAST_POINT_LAYER_ID, LAST_POINT_SOURCE_ID)
            .withProperties(
                PropertyFactory.circleRadius(6f),
                PropertyFactory.circleColor(Color.WHITE),
                PropertyFactory.circleStrokeColor(Color.parseColor("#1976D2")),
                PropertyFactory.circleStrokeWidth(3f),
                PropertyFactory.circlePitchAlignment("map"),
                PropertyFactory.circleTranslateAnchor("map")
            )

        // AUF der Route zeichnen (über der Linie)
        style.addLayerAbove(layer, ROUTE_LAYER_ID)
    }
}

/**
 * Skips the move only when the last follow was under 3 s ago and the point moved less than 20 m;
 * example: 1 s and 5 m returns early, 1 s and 25 m follows, 4 s and 5 m follows, and the first
 * call always follows.
 */
private fun followLatestPointIfNeeded(
    map: MapLibreMap,
    points: List<TrackPointEntity>,
    lastFollowLat: MutableState<Double?>,
    lastFollowLon: MutableState<Double?>,
    lastFollowAtMs: MutableState<Long>
) {
    val last = points.lastOrNull() ?: return

    val now = System.currentTimeMillis()
    val lastAt = lastFollowAtMs.value
    val lastLat = lastFollowLat.value
    val lastLon = lastFollowLon.value

    val tooSoon = (now - lastAt) < 3_000L
    val firstTime = (lastLat == null || lastLon == null)

    val movedEnough = if (firstTime) {
        true
    } else {
        // The !! holds because firstTime is false only when both values are non-null.
        val d = haversineMeters(lastLat!!, lastLon!!, last.lat, last.lon)
        d >= 20.0
    }

    // Erstes Mal -> soll "folgen"
    // Danach: nur wenn 3s um ODER 20m bewegt
    if (tooSoon && !movedEnough) return

    lastFollowLat.value = last.lat
    lastFollowLon.value = last.lon
    lastFollowAtMs.value = now

    val target = LatLng(last.lat, last.lon)

    // Beim ersten Mal auf 16 zoomen, danach nicht "herauszoomen"
    val zoom = if (firstTime) 16.0 else max(map.cameraPosition.zoom, 15.0)

    Log.i("MapLibre", "FOLLOW to ${last.lat},${last.lon} zoom=$zoom points=${points.size}")
    // Animates over 600 ms.
    map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 600)
}



/**
 * Great-circle distance in meters on a sphere of radius 6,371,000 m; example: a latitude change of
 * 0.001° at equal longitude gives about 111 m.
 */
private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a =
        sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
    // c is the central angle in radians, so r times c is the arc length.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return r * c
}



/**
 * Adds the photo source, a camera icon from the platform drawables and a symbol layer, each only
 * if missing; overlap is allowed so markers that lie close together all show, and the bottom
 * anchor puts the icon's base on the coordinate.
 */
private fun ensurePhotoLayer(style: Style, context: Context) {
    if (style.getSource(PHOTO_SOURCE_ID) == null) {
        style.addSource(
            GeoJsonSource(PHOTO_SOURCE_ID, FeatureCollection.fromFeatures(emptyArray()))
        )
    }

    if (style.getImage(PHOTO_ICON_ID) == null) {
        val bmp = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_menu_camera)
        style.addImage(PHOTO_ICON_ID, bmp)
    }

    if (style.getLayer(PHOTO_LAYER_ID) == null) {
        val layer = SymbolLayer(PHOTO_LAYER_ID, PHOTO_SOURCE_ID)
            .withProperties(
                PropertyFactory.iconImage(PHOTO_ICON_ID),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconSize(0.9f),
                PropertyFactory.iconAnchor("bottom")
            )

        // Needs ensureLastPointLayer to have run, since the photo layer is inserted below that
        // layer.
        style.addLayerBelow(layer, LAST_POINT_LAYER_ID)
    }
}

private fun updatePhotos(style: Style, photos: List<PhotoEntity>) {
    val source = style.getSourceAs<GeoJsonSource>(PHOTO_SOURCE_ID) ?: return

    // Photos without a location get no marker.
    val features = photos.filter { it.lat != null && it.lon != null }.map { p ->
        val f = Feature.fromGeometry(Point.fromLngLat(p.lon!!, p.lat!!))
        // The click handler reads this property back to pass the URI to onPhotoClick.
        f.addStringProperty(PHOTO_URI_PROP, p.imageUri)
        f
    }

    // Replaces the whole source each call; an empty or all-unlocated list clears every marker.
    source.setGeoJson(FeatureCollection.fromFeatures(features))
}

/**
 * The MapView is created once per composition and follows the lifecycle of the screen that shows
 * it; it is destroyed when it leaves the composition.
 */
@Composable
fun rememberMapViewWithLifecycle(): MapView {
    val context = LocalContext.current
    val mapView = remember {
        // MapLibre is initialised before the MapView is constructed, and both run once because
        // they sit inside remember.
        MapLibre.getInstance(context)
        MapView(context)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // onCreate gets a new empty Bundle, so no saved map state is restored.
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(Bundle())
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        // Adding the observer replays events up to the current state, so a MapView created on an
        // already resumed screen still receives onCreate, onStart and onResume.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // ON_DESTROY falls to the else branch; the view is destroyed here instead, when it
            // leaves the composition or when lifecycle or mapView changes.
            mapView.onDestroy()
        }
    }
    return mapView
}
