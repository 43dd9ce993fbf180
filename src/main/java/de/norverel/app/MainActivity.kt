/*
 * Hosts the app's Compose UI and forwards stage control to TrackingService. The activity asks for
 * location permissions, plus notification permission on newer SDKs, and then renders a navigation
 * graph. Start, stop, pause and resume callbacks pass from that graph down to the screens, and
 * each one sends an intent with a TrackingService action. The live screen reads MainUiState, keeps
 * the display awake while a stage runs, and saves camera photos with the position of the last
 * track point. Other screens list stored stages and enqueue uploads, show one stage with its photo
 * markers, run a login form, and open backend pages in a WebView that sends Basic auth.
 */
package de.norverel.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.norverel.data.AppGraph
import de.norverel.data.DataGraph
import de.norverel.data.StageRepository
import de.norverel.data.auth.BasicCredentials
import de.norverel.data.db.PhotoEntity
import de.norverel.data.db.StageEntity
import de.norverel.data.upload.UploadScheduler
import de.norverel.domain.StageStatus
import de.norverel.tracking.StageSessionStore
import de.norverel.tracking.TrackingService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

  /**
   * Registered as a field because the Activity Result API needs registration before the activity
   * reaches STARTED. The callback ignores the grant map, so a denial gets no handling here.
   */
  private val permissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ -> }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WebView.setWebContentsDebuggingEnabled(true)

    // Runs on every onCreate, including recreation after a configuration change.
    requestNeededPermissions()

    setContent {
      MaterialTheme {
        Surface(
          modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
        ) {
          val repo = DataGraph.stageRepository(this)

          // Keyed on the activity, so these lambdas keep the same identity across recompositions
          // and AppNav does not get new parameters each frame.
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

  /**
   * Start is the only action sent through startForegroundService, which becomes plain startService
   * below API 26. On API 26 and later this obliges the service to call startForeground promptly.
   * The other three actions use plain startService, and the action string is their only payload.
   */
  private fun startStageService() {
    val intent = Intent(this, TrackingService::class.java).apply {
      action = TrackingService.ACTION_START_STAGE
    }
    ContextCompat.startForegroundService(this, intent)
  }

  private fun stopStageService() {
    val intent = Intent(this, TrackingService::class.java).apply {
      action = TrackingService.ACTION_STOP_STAGE
    }
    startService(intent)
  }

  private fun pauseStageService() {
    val intent = Intent(this, TrackingService::class.java).apply {
      action = TrackingService.ACTION_PAUSE_STAGE
    }
    startService(intent)
  }

  private fun resumeStageService() {
    val intent = Intent(this, TrackingService::class.java).apply {
      action = TrackingService.ACTION_RESUME_STAGE
    }
    startService(intent)
  }

  /**
   * Requests only foreground location. POST_NOTIFICATIONS became a runtime permission at API 33,
   * so earlier versions do not get it in the array.
   */
  private fun requestNeededPermissions() {
    val perms = mutableListOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    if (Build.VERSION.SDK_INT >= 33) perms += Manifest.permission.POST_NOTIFICATIONS
    permissionLauncher.launch(perms.toTypedArray())
  }
}


/**
 * Shows the live recording screen: a full-size map of the current points, a stats card, a
 * Start/Pause/Resume and End bar, and a camera button. Buttons only invoke the callbacks, and the
 * new status comes back through state.
 */
@Composable
internal fun MainScreen(
    state: MainUiState,
    repository: StageRepository,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
) {
    // The key is trimmed so stray whitespace in the resource does not end up in the query string.
    // StageDetailScreen builds the same style URL, so keep the two in step.
    val apiKey = stringResource(id = R.string.maptiler_key).trim()
    val styleJsonUrl = "https://api.maptiler.com/maps/base-v4/style.json?key=$apiKey"

    // If the status is none of IDLE, RECORDING or PAUSED, all three flags are false. The primary
    // button then does nothing and shows the resume label.
    val isPaused = state.status == StageStatus.PAUSED

    val isIdle = state.status == StageStatus.IDLE
    val isRecording = state.status == StageStatus.RECORDING

    val view = LocalView.current

    // Keep the display on while a stage is recording or paused
    DisposableEffect(state.status) {
        // The effect runs again on every status change. onDispose runs before each rerun and when
        // the screen leaves composition, so leaving the live screen clears the flag even
        // mid-recording, and the branch below adds it back while it is still needed. If the view's
        // context is not an Activity, the cast yields null and nothing happens.
        val activity = view.context as? Activity
        if (state.status == StageStatus.RECORDING || state.status == StageStatus.PAUSED) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holds the target URI between launching the camera and receiving its result. It also acts as
    // the "capture in progress" marker that canTakePhoto checks.
    var photoUri by remember { mutableStateOf<Uri?>(null) }

    val takePicLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.TakePicture(),
        ) { ok ->
            val uri = photoUri
            // Cleared before any early return, so a failed or cancelled capture never blocks the
            // next one.
            photoUri = null
            if (!ok || uri == null) return@rememberLauncherForActivityResult

            // The photo gets the position and time of the newest track point, not data from the
            // image. Without a point or a stage id, no PhotoEntity is written.
            val last = state.points.lastOrNull() ?: return@rememberLauncherForActivityResult
            if (state.stageId.isBlank()) return@rememberLauncherForActivityResult

            // The insert runs in the composition's scope, so it is cancelled if MainScreen leaves
            // composition before addPhoto completes.
            scope.launch {
                repository.addPhoto(PhotoEntity(
                    stageId = state.stageId,
                    lat = last.lat,
                    lon = last.lon,
                    timestampEpochMs = last.timestampEpochMs,
                    imageUri = uri.toString(),
                ))
            }
        }

    // A capture needs an active recording (not paused), at least one point, a stage id and no
    // pending capture. These are the same facts the result callback checks again.
    val canTakePhoto = isRecording && state.points.isNotEmpty() && state.stageId.isNotBlank() && photoUri == null

    Box(modifier = Modifier.fillMaxSize()) {
        MapLibreTrackingMap(
            modifier = Modifier.fillMaxSize(),
            styleUrl = styleJsonUrl,
            points = state.points,
        )

        StatsOverlay(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp),
            state = state,
        )

        // Sticky bottom bar for Start / Pause / End
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One button cycles the session: IDLE starts, RECORDING pauses, PAUSED resumes. Its
            // label follows the same flags.
            Button(
                onClick = {
                    when {
                        isIdle -> onStart()
                        isRecording -> onPause()
                        isPaused -> onResume()
                    }
                },
                modifier = Modifier.weight(1f).height(56.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text(
                    text = when {
                        isIdle -> "Etappe starten"
                        isRecording -> "Pausieren"
                        else -> "Fortsetzen"
                    },
                    textAlign = TextAlign.Center,
                )
            }

            // Enabled in every non-idle state, so a paused stage can be ended without resuming it.
            Button(
                onClick = { onStop() },
                modifier = Modifier.weight(1f).height(56.dp),
                shape = RoundedCornerShape(16.dp),
                enabled = !isIdle,
            ) {
                Text(
                    text = "Etappe beenden",
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The 88 dp bottom padding lifts the button above the bar: 16 dp bar padding plus its 56
        // dp height is 72 dp, leaving a 16 dp gap. The button stays clickable when disabled and is
        // only dimmed to 0.4, so the guard in onClick enforces canTakePhoto.
        FloatingActionButton(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 88.dp)
                .alpha(if (canTakePhoto) 1.0f else 0.4f),
            onClick = {
                if (!canTakePhoto) return@FloatingActionButton
                val uri = createImageUri(context, state)
                photoUri = uri
                takePicLauncher.launch(uri)
            },
        ) {
            Icon(
                imageVector = Icons.Outlined.CameraAlt,
                contentDescription = "Foto aufnehmen",
            )
        }
    }
}

/**
 * Builds the navigation graph with "home" as the start destination. Route strings are plain
 * literals, so navigate calls must use exactly the same text. More destinations are added by the
 * two AppNav*Content calls inside the builder.
 */
@Composable
private fun AppNav(
    repository: StageRepository,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
) {
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = "home",
    ) {
        composable("home") { entry -> AppNavHomeContent(navController, entry) }

        composable("stages") { entry -> AppNavStagesContent(navController, repository, entry) }

        composable("login") { entry -> AppNavLoginContent(navController, entry) }

        composable(
            route = "backend_me",
        ) {
            // The cast throws ClassCastException if the application object is not a NorverelApp.
            BackendWebRoute(
                graph = (LocalContext.current.applicationContext as NorverelApp).graph,
                path = "/backend/me",
            )
        }

        composable(
            route = "backend_stages",
        ) {
            BackendWebRoute(
                graph = (LocalContext.current.applicationContext as NorverelApp).graph,
                path = "/backend/stages",
            )
        }

        // These run inside the NavHost builder lambda and receive the same callbacks that reach
        // MainActivity's service methods.
        AppNavLiveContent(repository, navController, onStart, onStop, onPause, onResume)
        AppNavStageDetailContent(repository, navController)
    }
}

/**
 * Formats in the device's default time zone, with German day.month.year order and a 24-hour clock.
 */
private fun formatDateTime(epochMs: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(epochMs))

/**
 * The start button's label depends on StageSessionStore.session, which is read directly here
 * rather than passed in. Recording and paused both count as an active stage.
 */
@Composable
internal fun HomeScreen(
    onOpenStage: () -> Unit,
    onOpenStages: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenBackendMe: () -> Unit,
    onOpenBackendStages: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
    val status = StageSessionStore.session.collectAsStateWithLifecycle().value
    val active = status.status == StageStatus.RECORDING || status.status == StageStatus.PAUSED

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("1000km Fahrrad Challenge", style = MaterialTheme.typography.headlineSmall)

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = onOpenStage,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
        ) { Text(if (active) "Zur Etappenansicht" else "Starte Etappe") }

        Button(
            onClick = onOpenStages,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
        ) { Text("Alte Etappen ansehen") }

        Button(
            onClick = onOpenLogin,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            Text("Login")
        }

        Button(
            onClick = onOpenBackendMe,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
        ) { Text("Mein Konto") }

        Button(
            onClick = onOpenBackendStages,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
        ) { Text("Backend") }

        Spacer(Modifier.height(10.dp))

        Text(
            "Dokumentieren Sie die Tour zwischen Flensburg und Oberstdorf",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shows a username and password form. onLogin returns a Result: success calls onLoggedIn, and
 * failure shows the exception's message in red.
 */
@Composable
internal fun LoginScreen(
    onBack: () -> Unit,
    onLogin: suspend (String, String) -> Result<Unit>,
    onLoggedIn: () -> Unit,
    initialEmail: String = "",
    initialPassword: String = ""
    ) {
    // remember has no key here, so later changes to initialEmail or initialPassword do not reset
    // these fields by themselves. The effect below handles that case.
    var email by remember { mutableStateOf(initialEmail) }
    var password by remember { mutableStateOf(initialPassword) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Prefill empty fields once initial values are available
    LaunchedEffect(initialEmail, initialPassword) {
        // Fills only fields that are still blank, so text the user has typed is never overwritten
        // when the initial values change after the first composition.
        if (email.isBlank() && initialEmail.isNotBlank()) email = initialEmail
        if (password.isBlank() && initialPassword.isNotBlank()) password = initialPassword
    }

    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = onBack) { Text("Zurück") }
            Text("Login", style = MaterialTheme.typography.titleLarge)
        }

        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Benutzername") },
            singleLine = true,
        )

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Passwort") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )

        error?.let { Text(it, color = Color.Red) }

        // Setting loading first disables the button until onLogin returns, which blocks a second
        // submit. The previous error is cleared for the new attempt.
        Button(
            onClick = {
                loading = true
                error = null
                scope.launch {
                    // onLogin is awaited in the composition scope. If the screen leaves
                    // composition first, the coroutine is cancelled and neither callback runs.
                    val result = onLogin(email, password)
                    loading = false
                    result.fold(
                        onSuccess = { onLoggedIn() },
                        onFailure = { error = it.message ?: it.toString() },
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !loading && email.isNotBlank() && password.isNotBlank(),
            shape = RoundedCornerShape(16.dp),
        ) {
            Text(if (loading) "Login..." else "Einloggen")
        }

        Text(
            text = "Hinweis: Login ist nötig, damit Uploads nicht mit 401 scheitern.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Lists stored stages newest-agnostic in the order given, with the start time and distance of
 * each. Finished, not yet uploaded stages can be enqueued, but only while an access token is
 * present.
 */
@Composable
internal fun StagesScreen(
    repository: StageRepository,
    stages: List<StageEntity>,
    onOpenStage: (String) -> Unit,
    onStartNewStage: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flow starts with an empty string, so the screen counts as logged out until tokenStore
    // emits.
    val accessToken by (context.applicationContext as NorverelApp).graph.tokenStore.accessToken
        .collectAsStateWithLifecycle(initialValue = "")
    // isNullOrBlank treats both a null and a blank token as logged out.
    val isLoggedIn = !accessToken.isNullOrBlank()

    // Finished stages that are not uploaded yet (2 = done)
    val uploadableStages = remember(stages) {
        // Running stages have no end time and are left out.
        stages.filter { it.endedAtEpochMs != null && it.uploadState != 2 }
    }

    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Etappen", style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onStartNewStage) { Text("Etappe starten") }
                // Each press calls enqueueStageUpload for every stage in the filtered list. The
                // button is not disabled when that list is empty.
                Button(
                    onClick = { uploadableStages.forEach { UploadScheduler.enqueueStageUpload(context, it.id) } },
                    enabled = isLoggedIn,
                ) { Text("Hochladen") }
            }
        }

        Spacer(Modifier.height(12.dp))

        if (!isLoggedIn) {
            Text("Nicht eingeloggt – bitte erst einloggen, um hochzuladen.")
            Spacer(Modifier.height(12.dp))
        }

        if (stages.isEmpty()) {
            Text("Noch keine Etappen.")
        } else {
            LazyColumn {
                // Keying by stage id keeps each card's identity when the list changes.
                items(stages, key = { it.id }) { stage ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        onClick = { onOpenStage(stage.id) },
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(formatDateTime(stage.startedAtEpochMs), style = MaterialTheme.typography.titleMedium)

                            Spacer(Modifier.height(4.dp))

                            // "%.2f" formats with the default locale, so 4250 m shows as "4.25"
                            // or, on a German device, "4,25".
                            val km = stage.distanceMeters / 1000.0
                            Text("Distanz: ${"%.2f".format(km)} km")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one stage's status, title, distance, duration, average speed and a map with photo markers.
 * Tapping a marker opens a dialog that decodes the photo from its URI and turns it upright using
 * its EXIF orientation.
 */
@Composable
internal fun StageDetailScreen(
    state: StageDetailUiState,
    onBack: () -> Unit,
) {
    val stage = state.stage
    val context = LocalContext.current
    // A non-null value shows the dialog. Marker clicks set it, and closing or dismissing the
    // dialog resets it to null.
    val selectedImageUri = remember { mutableStateOf<String?>(null) }

    selectedImageUri.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { selectedImageUri.value = null },
            confirmButton = {
                TextButton(onClick = { selectedImageUri.value = null }) { Text("Schließen") }
            },
            text = {
                val bmp = remember(uri) {
                    // Any exception from parsing, opening or decoding ends as null through
                    // getOrNull, and the dialog then shows the fallback text. remember(uri)
                    // decodes each URI once while the dialog is shown.
                    runCatching {
                        val parsed = Uri.parse(uri)
                        // The stream is opened twice because decodeStream consumes the first one,
                        // while ExifInterface must read its own stream from the start.
                        val decoded = context.contentResolver.openInputStream(parsed)?.use {
                            BitmapFactory.decodeStream(it)
                        } ?: return@runCatching null
                        // If no stream opens, orientation becomes 0, which matches no rotate
                        // branch below, so the bitmap is shown as decoded.
                        val orientation = context.contentResolver.openInputStream(parsed)?.use {
                            ExifInterface(it).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED,
                            )
                        } ?: 0

                        // Returns a new filtered bitmap. For 90 and 270 degrees the sides swap, so
                        // a 4000×3000 image becomes 3000×4000.
                        fun rotate(source: Bitmap, degrees: Float): Bitmap {
                            val matrix = Matrix()
                            matrix.postRotate(degrees)
                            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
                        }

                        // Apply the EXIF orientation so the photo is shown upright
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(decoded, 180f)
                            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(decoded, 90f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(decoded, 270f)
                            else -> decoded
                        }
                    }.getOrNull()
                }
                if (bmp != null) {
                    // Fit keeps the aspect ratio within the full width and a height of 200 to 520
                    // dp.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "Foto",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 200.dp, max = 520.dp)
                            .clip(RoundedCornerShape(12.dp))
                    )
                } else {
                    Text("Foto konnte nicht geladen werden.")
                }
            },
        )
    }
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = onBack) { Text("Zurück") }
            // "läuft" means the stage has no end time yet. The label stays empty until the stage
            // is loaded.
            Text(
                text = if (stage != null) (if (stage.endedAtEpochMs == null) "läuft" else "beendet") else "",
            )
        }

        Spacer(Modifier.height(8.dp))

        // The title falls back to the fixed text when the stage is null or has no title.
        val title = stage?.title ?: "Etappe"
        Text(title, style = MaterialTheme.typography.titleLarge)

        if (stage != null) {
            val km = stage.distanceMeters / 1000.0
            Text("Distanz: ${"%.2f".format(km)} km")

            Text("Dauer: ${formatDuration(state.durationSec)}")

            Text("Ø Speed: ${"%.1f".format(state.avgSpeedKmh)} km/h")
        }

        Spacer(Modifier.height(12.dp))

        // Same style URL construction as MainScreen.
        val apiKey = stringResource(id = R.string.maptiler_key).trim()
        val styleJsonUrl = "https://api.maptiler.com/maps/base-v4/style.json?key=$apiKey"

        Box(modifier = Modifier.fillMaxWidth().height(380.dp)) {
            // Clicking a marker passes the photo's URI string, which opens the dialog above.
            MapLibreTrackingMap(
                modifier = Modifier.fillMaxSize(),
                styleUrl = styleJsonUrl,
                points = state.points,
                photos = state.photos,
                onPhotoClick = { uri -> selectedImageUri.value = uri },
            )
        }
    }
}

/**
 * Splits seconds into hours, minutes and seconds, and drops the hour part when it is zero. For
 * example, 3725 s gives h=1, m=125/60=2, s=5, so "1:02:05", and 125 s gives "2:05".
 */
private fun formatDuration(sec: Long): String {
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = (sec % 60)
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Shows distance, current speed, altitude and ascent/descent over the map. Speed comes from the
 * last track point, not from distance over time.
 */
@Composable
private fun StatsOverlay(
    modifier: Modifier = Modifier,
    state: MainUiState,
) {
    val km = state.distanceMeters / 1000.0
    // A missing point or a non-positive speed shows 0. Otherwise m/s is multiplied by 3.6, so 5
    // m/s becomes 18.0 km/h.
    val kmh = (state.points.lastOrNull()?.speedMps ?: 0f).let { if (it > 0f) it * 3.6 else 0.0 }
    // Altitude is rounded to whole meters, and a dash stands in while it is unknown.
    val alt = state.altitudeM?.roundToInt()?.toString() ?: "—"

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xCC000000)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StatLine(label = "KM", value = "%.2f".format(km))
            StatLine(label = "km/h", value = "%.1f".format(kmh))
            StatLine(label = "m NN", value = alt)

            // Ascent and descent are also rounded to whole meters.
            Text(
                text = "↑ ${state.ascentM.roundToInt()} m   ↓ ${state.descentM.roundToInt()} m",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Shows one statistic as a large value followed by a smaller label, aligned at the bottom.
 */
@Composable
private fun StatLine(label: String, value: String) {
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = value,
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.9f),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Opens a backend page in a WebView with JavaScript, DOM storage and cookies enabled, including
 * third-party cookies. The Basic auth header goes with the first load, and later requests are left
 * to BackendWebViewClient, which receives the credentials, headers and backend host.
 */
@Composable
fun BackendWebScreen(
    url: String,
    creds: BasicCredentials,
) {
    var webView by remember { mutableStateOf<WebView?>(null) }
    // These states are handed to BackendWebViewClient at construction, so the client and this
    // composable share them.
    val currentUrl = remember { mutableStateOf("") }
    val lastEvent = remember { mutableStateOf("init") }
    val lastRealm = remember { mutableStateOf<String?>(null) }
    val lastAuth = remember { mutableStateOf<String?>(null) }
    val lastHttpStatus = remember { mutableStateOf<String?>(null) }

    // Back is consumed only while the WebView reports history. Otherwise it falls through to the
    // navigation controller.
    BackHandler(enabled = webView?.canGoBack() == true) {
        webView?.goBack()
    }

    Column {
        // The factory runs once when the view is created, so the page loads once. A different url
        // passed in on recomposition does not trigger a new load.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                    // Basic Auth header for the initial request
                    val basic = Base64.encodeToString(
                        "${creds.username}:${creds.password}".toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP,
                    )
                    // The token is username:password as UTF-8, Base64-encoded with NO_WRAP,
                    // because the default flags end the output with a line break that would break
                    // the header value. For example, "a" and "b" give "Basic YTpi".
                    val headers = mapOf("Authorization" to "Basic $basic")

                    // Credentials go only to the host of the backend URL (the base-URL setting).
                    val backendHost = Uri.parse(url).host
                    // backendHost is null when the URL has no host part.
                    webViewClient = BackendWebViewClient(
                        currentUrl, lastEvent, lastRealm, creds, lastAuth, lastHttpStatus, headers, backendHost,
                    )

                    lastEvent.value = "loadUrl()"
                    loadUrl(url, headers)
                    // The reference is published after loadUrl, which lets BackHandler query the
                    // view's history.
                    webView = this
                }
            },
        )
    }

}

/**
 * Loads the stored Basic credentials once and then opens graph.baseUrl followed directly by the
 * path.
 */
@Composable
fun BackendWebRoute(
    graph: AppGraph,
    path: String
) {
    var creds by remember { mutableStateOf<BasicCredentials?>(null) }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the effect runs once per entry into composition. Credentials saved
        // later are not picked up until the route is shown again.
        creds = graph.credentialsStore.load()
    }

    val current = creds
    // null stands both for "still loading" and for "nothing stored", so this text also appears
    // briefly before load() returns.
    if (current == null) {
        Text("Nicht eingeloggt (keine Basic-Credentials gespeichert).")
        return
    }

    BackendWebScreen(graph.baseUrl + path, current)
}

/**
 * Computes great-circle distance on a sphere with a mean Earth radius of 6371000 m. For example,
 * one degree of latitude along a meridian comes to about 111195 m.
 */
private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    // The atan2 form stays accurate for the very short distances between neighbouring points.
    return 2 * atan2(sqrt(a), sqrt(1 - a)) * 6371000.0
}

/**
 * Each stage gets its own folder under filesDir/images, and the file name uses the current
 * millisecond. The file itself is not created here; the camera app writes into the content URI.
 * getUriForFile throws IllegalArgumentException if the provider for this authority does not cover
 * the path.
 */
private fun createImageUri(context: Context, ui: MainUiState): Uri {
    val dir = File(context.filesDir, "images/${ui.stageId}")
    // mkdirs returns false when the folder already exists, and that case is fine here.
    dir.mkdirs()
    val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
