package de.norverel.app

import android.app.Application
import de.norverel.data.AppGraph

class NorverelApp : Application() {
    /**
     * Built on first use: the credential store opens the device key store only when a screen or
     * the upload worker needs the graph. The backend base URL is the backend_base_url setting.
     */
    val graph: AppGraph by lazy { AppGraph(this, getString(R.string.backend_base_url)) }
}
