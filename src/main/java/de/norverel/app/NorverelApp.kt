package de.norverel.app

import android.app.Application
import androidx.work.Configuration
import de.norverel.data.AppGraph

class NorverelApp : Application(), Configuration.Provider {
    /**
     * Built on first use: the credential store opens the device key store only when a screen or
     * the upload worker needs the graph. The backend base URL is the backend_base_url setting.
     */
    val graph: AppGraph by lazy { AppGraph(this, getString(R.string.backend_base_url)) }

    /** WorkManager starts on demand, on its first use, with the default configuration. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
