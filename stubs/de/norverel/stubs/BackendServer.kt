// Stand-in for the app's backend server: a small HTTP server (the JDK's) on this machine for the
// endpoints that AuthApi and StagesApi call and the two /backend pages. It knows the users it was
// started with, answers a login with a token it issued, refuses a missing or unknown token with
// 401 and an unknown stage with 404, and keeps in memory what it is sent (stages, points by seq,
// photos, finalize). Run on its own: see the README.
package de.norverel.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class BackendServer(port: Int, private val users: Map<String, String>) {
    class StoredPhoto(val id: String, val fileName: String, val bytes: ByteArray, val fields: Map<String, String>)

    /** One stage as created (its request fields), with its points by seq (and the size of each batch), photos and finalize. */
    class StoredStage(val id: String, val owner: String, val fields: Map<String, Any?>) {
        val points = sortedMapOf<Int, Map<String, Any?>>()
        val batchSizes = mutableListOf<Int>()
        val photos = mutableListOf<StoredPhoto>()
        @Volatile var finalized = false
    }

    private class Reply(val code: Int, val body: Any?, val headers: Map<String, String> = emptyMap())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val json = Moshi.Builder().build()
        .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val tokens = ConcurrentHashMap<String, String>()
    val stages = ConcurrentHashMap<String, StoredStage>()

    init {
        server.createContext("/") { exchange ->
            try {
                respond(exchange, route(exchange))
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val stage = Regex("/v1/me/stages/([^/]+)/(trackpoints:batch|photos|finalize)").matchEntire(path)
        return when {
            ex.requestMethod == "POST" && path == "/v1/auth/login" -> login(ex)
            ex.requestMethod == "POST" && path == "/v1/me/stages" -> withUser(ex) { createStage(ex, it) }
            ex.requestMethod == "POST" && stage != null -> withUser(ex) { user ->
                val found = stages[stage.groupValues[1]]?.takeIf { it.owner == user }
                when {
                    found == null -> Reply(404, mapOf("error" to "unknown stage"))
                    stage.groupValues[2] == "photos" -> addPhoto(ex, found)
                    stage.groupValues[2] == "finalize" -> synchronized(found) {
                        found.finalized = true
                        Reply(200, mapOf("stageId" to found.id, "finalized" to true))
                    }
                    else -> addPoints(ex, found)
                }
            }
            ex.requestMethod == "GET" && path == "/backend/me" -> withBasic(ex) { user ->
                val own = stages.values.filter { it.owner == user }
                val km = own.sumOf { (it.fields["distanceMeters"] as? Double ?: 0.0) / 1000.0 }
                page("Mein Konto", "<p>Benutzer: ${esc(user)}</p><p>Etappen: ${own.size}, Distanz: ${"%.2f".format(km)} km</p>")
            }
            ex.requestMethod == "GET" && path == "/backend/stages" -> withBasic(ex) { user ->
                val rows = stages.values.filter { it.owner == user }.sortedBy { it.fields["startTime"].toString() }
                    .joinToString("") { s ->
                        "<tr><td>${esc(s.fields["title"].toString())}</td><td>${esc(s.fields["startTime"].toString())}</td>" +
                            "<td>${"%.2f".format((s.fields["distanceMeters"] as? Double ?: 0.0) / 1000.0)} km</td>" +
                            "<td>${s.points.size}</td><td>${s.photos.size}</td><td>${if (s.finalized) "ja" else "nein"}</td></tr>"
                    }
                page("Etappen", "<table><tr><th>Titel</th><th>Start</th><th>Distanz</th><th>Punkte</th><th>Fotos</th><th>Abgeschlossen</th></tr>$rows</table>")
            }
            else -> Reply(404, mapOf("error" to "not found"))
        }
    }

    private fun login(ex: HttpExchange): Reply {
        val body = readJson(ex)
        val user = body["username"] as? String
        if (user == null || users[user] == null || users[user] != body["password"]) {
            return Reply(401, mapOf("error" to "invalid username or password"))
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return Reply(200, mapOf("accessToken" to token))
    }

    private fun createStage(ex: HttpExchange, user: String): Reply {
        val created = StoredStage(UUID.randomUUID().toString(), user, readJson(ex))
        stages[created.id] = created
        return Reply(200, mapOf("stageId" to created.id))
    }

    private fun addPoints(ex: HttpExchange, stage: StoredStage): Reply {
        @Suppress("UNCHECKED_CAST")
        val points = readJson(ex)["points"] as? List<Map<String, Any?>> ?: return Reply(400, mapOf("error" to "no points"))
        var inserted = 0
        synchronized(stage) {
            stage.batchSizes += points.size
            for (p in points) {
                val seq = (p["seq"] as? Double)?.toInt() ?: continue
                if (stage.points.putIfAbsent(seq, p) == null) inserted++
            }
        }
        return Reply(200, mapOf("insertedCount" to inserted, "ignoredCount" to points.size - inserted))
    }

    private fun addPhoto(ex: HttpExchange, stage: StoredStage): Reply {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.trim('"')?.takeIf { it.isNotEmpty() } ?: return Reply(400, mapOf("error" to "not multipart"))
        val fields = mutableMapOf<String, String>()
        var file: Pair<String, ByteArray>? = null
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                if (fileName != null) file = fileName to part.body.readByteArray() else fields[name] = part.body.readUtf8()
            }
        }
        val (fileName, bytes) = file ?: return Reply(400, mapOf("error" to "no file part"))
        val photo = StoredPhoto(UUID.randomUUID().toString(), fileName, bytes, fields)
        synchronized(stage) { stage.photos += photo }
        return Reply(200, mapOf("id" to photo.id))
    }

    private fun withUser(ex: HttpExchange, block: (String) -> Reply): Reply {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { tokens[it] } ?: return Reply(401, mapOf("error" to "missing or unknown token"))
        return block(user)
    }

    private fun withBasic(ex: HttpExchange, block: (String) -> String): Reply {
        val basic = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { runCatching { String(Base64.getDecoder().decode(it.removePrefix("Basic "))) }.getOrNull() }
        val user = basic?.substringBefore(':')
        if (user == null || users[user] == null || users[user] != basic.substringAfter(':')) {
            return Reply(401, "<p>Nicht angemeldet</p>", mapOf("WWW-Authenticate" to "Basic realm=\"norverel\""))
        }
        return Reply(200, block(user))
    }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>"

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun readJson(ex: HttpExchange): Map<String, Any?> =
        runCatching { json.fromJson(ex.requestBody.readBytes().decodeToString()) }.getOrNull() ?: emptyMap()

    private fun respond(ex: HttpExchange, reply: Reply) {
        val html = reply.body is String
        val bytes = (if (html) reply.body as String else json.toJson(reply.body as Map<String, Any?>)).toByteArray()
        ex.responseHeaders.add("Content-Type", if (html) "text/html; charset=utf-8" else "application/json")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Usage: BackendServerKt [port] [user:password ...] */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8089
    val users = args.drop(1).associate { it.substringBefore(':') to it.substringAfter(':') }
    BackendServer(port, users).start()
    println("backend stand-in on http://localhost:$port with users ${users.keys}")
}
