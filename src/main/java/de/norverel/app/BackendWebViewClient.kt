/*
 * Ties a WebView to one backend host using Basic Auth and mirrors its events into Compose state.
 * Main-frame navigations to the backend's /norverel/web/ path are reloaded with authHeaders. GET
 * sub-resources under that path are fetched through HttpURLConnection with the Authorization
 * header and handed back as the WebView's response. Auth challenges from the backend host are
 * answered once with the stored credentials, and those from other hosts are cancelled. Page starts
 * and finishes, navigations, challenges and main-frame HTTP errors overwrite the MutableState
 * fields, so they show only the latest value.
 */
package de.norverel.app

import android.graphics.Bitmap
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import de.norverel.data.auth.BasicCredentials
import java.net.HttpURLConnection
import java.net.URL

/** Bindet Navigationen im Auth-Backend an, um Basic Auth Header mitzuschicken */
class BackendWebViewClient(
    private val currentUrl: androidx.compose.runtime.MutableState<String>,
    private val lastEvent: androidx.compose.runtime.MutableState<String>,
    private val lastRealm: androidx.compose.runtime.MutableState<String?>,
    private val creds: BasicCredentials,
    private val lastAuth: androidx.compose.runtime.MutableState<String?>,
    private val lastHttp: androidx.compose.runtime.MutableState<String?>,
    private val authHeaders: Map<String, String>,
    private val backendHost: String?,
) : WebViewClient() {

    // This holds only the most recent host. A repeated challenge from that host is cancelled
    // instead of retried, which stops an endless loop on rejected credentials.
    private var authTriedForHost: String? = null

    /**
     * Both page callbacks overwrite the URL and event, so the state shows whichever callback ran
     * last.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        currentUrl.value = url
        lastEvent.value = "onPageStarted"
    }

    override fun onPageFinished(view: WebView, url: String) {
        currentUrl.value = url
        lastEvent.value = "onPageFinished"
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // Nur für Sub-Resource Requests, nicht Main Frame
        if (request.isForMainFrame) return null

        // Returning null lets the WebView load the request itself, and each guard here does so for
        // anything but a backend GET under /norverel/web/.
        val url = request.url ?: return null
        val host = url.host ?: return null
        // A null backendHost never equals the non-null host, so nothing is intercepted then.
        if (host != backendHost) return null

        val path = url.encodedPath.orEmpty()
        if (!path.startsWith("/norverel/web/")) return null

        // Nur GET für Ressourcen
        val method = request.method
        if (method != "GET") return null

        return try {
            val conn = (URL(url.toString()).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                requestMethod = "GET"
                // Auth-Header injizieren
                setRequestProperty("Authorization", authHeaders["Authorization"]!!)
                // Optional: gleiche UA wie WebView
                request.requestHeaders["User-Agent"]?.let { setRequestProperty("User-Agent", it) }
                setRequestProperty("Accept", "*/*")
                connectTimeout = 10_000
                readTimeout = 20_000
            }

            // Reading responseCode sends the request. A 2xx body is passed as a stream for the
            // WebView to read.
            val status = conn.responseCode
            if (status in 200..299) {
                val contentType = conn.contentType ?: "application/octet-stream"
                // MIME & Charset extrahieren
                val mime = contentType.substringBefore(";").trim()
                // Example: "text/html; charset=utf-8" gives mime "text/html" and encoding "utf-8".
                // "image/png" has no charset, so the encoding is null.
                val encoding = contentType.substringAfter("charset=", "").ifBlank { null }
                val stream = conn.inputStream
                WebResourceResponse(mime, encoding, stream)
            } else {
                // Nicht 2xx -> lassen wir WebView normal machen (statt Custom-Response)
                conn.disconnect()
                // With null the WebView issues the request on its own.
                null
            }
        } catch (_: Exception) {
            // Bei Netz-/TLS-Fehler normal WebView fallen lassen
            null
        }
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String
    ) {
        // Every challenge is logged, including those cancelled below.
        lastAuth.value =
            "challenge host=$host realm=$realm"
        if (host != backendHost) {
            handler.cancel()
            return
        }
        // Answer the first challenge per host with the stored credentials, cancel repeats
        if (authTriedForHost == host) {
            handler.cancel()
            return
        }
        authTriedForHost = host
        lastRealm.value = realm
        // The pair is also stored in the WebView under this host and realm before the challenge is
        // answered.
        view.setHttpAuthUsernamePassword(
            host,
            realm,
            creds.username,
            creds.password
        )
        handler.proceed(creds.username, creds.password)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // Only main-frame errors are reported, and failing sub-resources leave the state
        // untouched.
        if (request.isForMainFrame) {
            lastHttp.value =
                "mainframe ${errorResponse.statusCode} ${errorResponse.reasonPhrase}"
            lastEvent.value = "onReceivedHttpError"
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Returning false lets the WebView load normally, and sub-frame navigations are neither
        // logged nor altered.
        if (!request.isForMainFrame) return false
        val uri = request.url
        lastEvent.value =
            "navigate -> $uri"
        currentUrl.value = uri.toString()
        // Für unsere Backend-Auth-URLs Header mitsenden, wenn der Host zum gleichen Backend gehört
        val targetHost = uri.host
        // Example: a backend-host URL with path /norverel/web/index needs auth, while another path
        // on that host, or any other host, loads as usual.
        val needsAuth =
            targetHost == backendHost &&
                (uri.encodedPath?.startsWith("/norverel/web/") == true)

        if (needsAuth) {
            lastEvent.value =
                "navigate(auth) -> $uri"
            // Reloading with authHeaders and returning true replaces the original navigation, so
            // the headers travel with the page request.
            view.loadUrl(uri.toString(), authHeaders)
            return true
        }
        return false
    }
}
