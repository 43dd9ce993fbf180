package de.norverel.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import de.norverel.data.DataGraph
import de.norverel.tracking.TrackingService

class MainActivity : ComponentActivity() {

  /**
   * Registered as a property so it exists before the activity starts, as the result API requires.
   * The result is ignored, so a denial is not handled here.
   */
  private val permissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ -> }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WebView.setWebContentsDebuggingEnabled(true)

    requestNeededPermissions()

    setContent {
      MaterialTheme {
        Surface(
          modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
        ) {
          val repo = DataGraph.stageRepository(this)

          // remember keeps the same lambda instances across recompositions, so AppNav does not
          // receive new callbacks each time.
          val onStart = remember(this) { { startStageService() } }
          val onStop = remember(this) { { stopStageService() } }
          val onPause = remember(this) { { pauseStageService() } }
          val onResume = remember(this) { { resumeStageService() } }

          AppNav(
            repository = repo,
            onStart = onStart,
            onStop = onStop,
            onPause = onPause,
            onResume = onResume,
          )
        }
      }
    }
  }

  private fun startStageService() {
    val intent = Intent(this, TrackingService::class.java).apply {
      action = "de.norverel.tracking.START_STAGE"
    }
    // Starting uses the foreground variant, which obliges the service to call startForeground
    // promptly; ContextCompat falls back to startService on older releases.
    ContextCompat.startForegroundService(this, intent)
  }

  private fun stopStageService() {
    val intent = Intent(this, TrackingService::class.java).apply {
      action = "de.norverel.tracking.STOP_STAGE"
    }
    startService(intent)
  }

  private fun pauseStageService() {
    val intent = Intent(this, TrackingService::class.java).apply {
      action = "de.norverel.tracking.PAUSE_STAGE"
    }
    startService(intent)
  }

  private fun resumeStageService() {
    val intent = Intent(this, TrackingService::class.java).apply {
      action = "de.norverel.tracking.RESUME_STAGE"
    }
    startService(intent)
  }

  private fun requestNeededPermissions() {
    // Fine and coarse are requested together because users may grant only approximate location.
    val perms = mutableListOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    // Notification permission is a runtime permission only from API 33 on.
    if (Build.VERSION.SDK_INT >= 33) perms += Manifest.permission.POST_NOTIFICATIONS
    permissionLauncher.launch(perms.toTypedArray())
  }
}
