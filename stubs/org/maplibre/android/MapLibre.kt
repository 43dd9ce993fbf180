// Stand-in for the MapLibre map renderer (org.maplibre.android), which needs a native library and
// a GPU: only the members the app calls. It keeps sources, layers, images and camera in memory so
// that a run can read what the app set, and draws nothing.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
