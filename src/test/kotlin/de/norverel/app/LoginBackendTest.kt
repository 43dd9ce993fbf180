/*
 * Drives the login screen and the backend pages against a local BackendServer that accepts one
 * user, then checks what ends up in the token store, the credential store and shared preferences.
 * Each test begins on a freshly launched MainActivity. Only tests that call startBackend have a
 * server listening, on the port from the backend_base_url setting. The other tests save
 * credentials directly and inspect WebView loads, the WebView client's answers to auth challenges,
 * and the OkHttp auth interceptor.
 */
package de.norverel.app

import android.content.Context
import android.net.Uri
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import de.norverel.data.auth.BasicCredentials
import de.norverel.stubs.BackendServer
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginBackendTest : AppTest() {
    private val baseUrl = app.getString(R.string.backend_base_url)
    private var backend: BackendServer? = null

    private fun startBackend() {
        // The map pairs usernames with passwords, so only alice with secret is accepted.
        backend = BackendServer(Uri.parse(baseUrl).port, mapOf("alice" to "secret")).start()
    }

    /**
     * The compose test rule runs the screens' coroutines unconfined, so after the login they go on on
     * DataStore's thread, where the device's main dispatcher would bring them back to the main
     * thread: let the lifecycle's main-thread check accept that thread.
     */
    @Before
    fun resumeAsOnTheDevice() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        private val default = DefaultTaskExecutor()
        override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
        // Coroutines on the default dispatcher run on threads whose names begin with
        // DefaultDispatcher.
        override fun isMainThread() = default.isMainThread || Thread.currentThread().name.startsWith("DefaultDispatcher")
    })

    @After
    fun stopBackend() {
        // Clearing the delegate restores the default executor for the next test. The backend is
        // stopped only if this test started one.
        ArchTaskExecutor.getInstance().setDelegate(null)
        backend?.stop()
    }

    /**
     * Asserts that the submit button stays disabled until both fields hold text.
     */
    private fun login(user: String, password: String) {
        click("Login")
        compose.onNodeWithText("Einloggen").assertIsNotEnabled()
        compose.onNodeWithText("Benutzername").performTextInput(user)
        compose.onNodeWithText("Einloggen").assertIsNotEnabled()
        compose.onNodeWithText("Passwort").performTextInput(password)
        click("Einloggen")
    }

    @Test
    fun loginStoresTokenAndEncryptedCredentials() {
        startBackend()
        login("alice", "secret")
        // Waits until this title shows, which marks a finished successful login.
        waitFor { count("1000km Fahrrad Challenge", substring = true) > 0 }
        val token = io { app.graph.tokenStore.accessToken.first() }
        assertTrue(!token.isNullOrBlank())
        assertEquals(BasicCredentials("alice", "secret"), io { app.graph.credentialsStore.load() })
        val stored = app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).all.toString()
        // The raw preference dump must not contain the username or the password in plain text.
        assertTrue(stored, "alice" !in stored && "secret" !in stored)

        // Reopening the login screen must show the stored username, and with the fields filled the
        // button is enabled.
        click("Login")
        waitFor { count("alice", substring = true) > 0 }
        compose.onNodeWithText("Einloggen").assertIsEnabled()
    }

    @Test
    fun failedLoginShowsTheErrorAndStoresNothing() {
        login("alice", "secret") // no backend running
        waitFor { count("Failed to connect", substring = true) > 0 }
        startBackend()
        // Text input appends, so the password becomes secret-wrong and the now running backend
        // answers 401.
        compose.onNodeWithText("Passwort").performTextInput("-wrong")
        click("Einloggen")
        waitFor { count("HTTP 401", substring = true) > 0 }
        assertNull(io { app.graph.tokenStore.accessToken.first() })
        assertNull(io { app.graph.credentialsStore.load() })
    }

    @Test
    fun backendPagesLoadWithBasicAuth() {
        click("Mein Konto")
        waitFor { count("Nicht eingeloggt (keine Basic-Credentials gespeichert).", substring = true) > 0 }
        io { app.graph.credentialsStore.save(BasicCredentials("alice", "secret")) }
        for ((button, path) in listOf("Mein Konto" to "/backend/me", "Backend" to "/backend/stages")) {
            // The back press returns to the home screen, where both buttons are, before each
            // button is tried.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            click(button)
            waitFor { findView<WebView>() != null }
            val web = shadowOf(findView<WebView>()!!)
            assertEquals(baseUrl + path, web.lastLoadedUrl)
            // Each page load must carry exactly this Basic Authorization header.
            assertEquals("Basic YWxpY2U6c2VjcmV0", web.lastAdditionalHttpHeaders["Authorization"])
        }
    }

    @Test
    fun backendClientAnswersOneChallengeFromTheBackendHostOnly() {
        io { app.graph.credentialsStore.save(BasicCredentials("alice", "secret")) }
        click("Backend")
        waitFor { findView<WebView>() != null }
        val web = findView<WebView>()!!
        val client = shadowOf(web).webViewClient
        val answers = mutableListOf<String>()
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers += "$username:$password" }
            override fun cancel() { answers += "cancel" }
        }
        // A challenge from a foreign host is cancelled. The first one from the backend host is
        // answered with the saved pair, and a repeat from that host is cancelled, as the expected
        // list shows.
        client.onReceivedHttpAuthRequest(web, handler, "elsewhere.example", "norverel")
        client.onReceivedHttpAuthRequest(web, handler, Uri.parse(baseUrl).host, "norverel")
        client.onReceivedHttpAuthRequest(web, handler, Uri.parse(baseUrl).host, "norverel")
        assertEquals(listOf("cancel", "alice:secret", "cancel"), answers)
    }

    @Test
    fun interceptorLeavesAuthRequestsAlone() {
        io { app.graph.tokenStore.setAccessToken("t0k3n") }
        val sent = mutableListOf<String?>()
        // The second interceptor records the header left by the auth interceptor and returns a
        // fake 200, so no request reaches the network.
        val client = OkHttpClient.Builder().addInterceptor(app.graph.authInterceptor).addInterceptor { chain ->
            sent += chain.request().header("Authorization")
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{}".toResponseBody()).build()
        }.build()
        listOf("/v1/auth/login", "/v1/me/stages").forEach { client.newCall(Request.Builder().url(baseUrl + it).build()).execute().close() }
        // The login path goes out without a token, and the other path gets the stored token as a
        // Bearer header.
        assertEquals(listOf(null, "Bearer t0k3n"), sent)
    }
}
