// Stand-in for the app's backend, which can't be had here: a small HTTP server (the JDK's
// HttpServer and Gson) that answers the endpoints the app's Retrofit services call, keeping its data
// in memory. This file holds the server, its router and the JSON helpers; the other files in this
// folder hold the endpoints, one area each.
package com.zenladex.ddot.stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * The running stand-in. [baseUrl] is what `ddot.api.baseUrl` takes; [otpFor] reads the one-time code
 * that send-otp made (it is also printed); [reset] forgets every user and record.
 */
class BackendStub private constructor(private val server: HttpServer) {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    @Volatile internal var db = Db()
    private val routes = mutableListOf<Route>()

    init {
        authRoutes()
        healthRoutes()
        glucoseAndDeviceRoutes()
        sharingRoutes()
        storeAndDonorRoutes()
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
    }

    /** The code that the last send-otp made for this phone number, until verify-otp uses it. */
    fun otpFor(countryCode: String, phoneNumber: String): String? = db.otps["$countryCode $phoneNumber"]?.code

    /** Makes every access token issued so far expired (their refresh tokens still work). */
    /** The one-time code made last, as a user reads it from the stand-in's output. */
    val lastOtp: String? get() = db.lastOtp

    fun expireAccessTokens() = db.access.replaceAll { _, t -> t.copy(expiresAtMs = 0L) }

    fun reset() { db = Db() }

    fun stop() = server.stop(0)

    internal fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, path.split('/'), auth, handler)
    }

    internal fun get(path: String, auth: Boolean = true, h: (Call) -> Any?) = route("GET", path, auth, h)
    internal fun post(path: String, auth: Boolean = true, h: (Call) -> Any?) = route("POST", path, auth, h)
    internal fun put(path: String, h: (Call) -> Any?) = route("PUT", path, true, h)
    internal fun patch(path: String, h: (Call) -> Any?) = route("PATCH", path, true, h)
    internal fun delete(path: String, h: (Call) -> Any?) = route("DELETE", path, true, h)

    private fun handle(ex: HttpExchange) {
        try {
            val segments = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            // Literal segments win over path parameters (subscriptions/me before subscriptions/{id}).
            val (route, params) = routes.filter { it.method == ex.requestMethod }
                .mapNotNull { r -> r.match(segments)?.let { r to it } }
                .minByOrNull { it.second.size }
                ?: throw HttpError(404, "NOT_FOUND", "No such endpoint: ${ex.requestMethod} ${ex.requestURI.path}")
            val user = bearer(ex)
            if (route.auth && user == null) throw HttpError(401, "UNAUTHORIZED", "Missing or expired access token")
            when (val result = route.handler(Call(this, ex, params, user))) {
                is Blob -> send(ex, 200, result.type, result.bytes)
                else -> send(ex, 200, "application/json", gson.toJson(clean(gson.toJsonTree(result))).toByteArray())
            }
        } catch (e: HttpError) {
            val error = json("error" to json("code" to e.code, "message" to e.message), "message" to e.message)
            send(ex, e.status, "application/json", gson.toJson(error).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json", gson.toJson(json("error" to json("code" to "INTERNAL", "message" to e.toString()))).toByteArray())
        }
    }

    private fun bearer(ex: HttpExchange): User? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val access = db.access[token]?.takeIf { it.expiresAtMs > System.currentTimeMillis() } ?: return null
        return db.users.firstOrNull { it.id == access.userId }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Keys starting with "_" are the stand-in's own bookkeeping and never leave it. */
    private fun clean(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o ->
            e.asJsonObject.entrySet().filterNot { it.key.startsWith("_") }.forEach { (k, v) -> o.add(k, clean(v)) }
        }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(clean(it)) } }
        else -> e
    }

    companion object {
        /** One stand-in for the process, started on first use, with `ddot.api.baseUrl` pointing the app at it. */
        val shared: BackendStub by lazy { start().also { System.setProperty("ddot.api.baseUrl", it.baseUrl) } }

        /** Starts the stand-in on this port (0: a free one) of 127.0.0.1. */
        fun start(port: Int = 0): BackendStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            return BackendStub(server).also { server.start() }
        }
    }
}

/** Starts the stand-in by itself: `[port]`, or a free port when none is given. */
fun main(args: Array<String>) {
    val stub = BackendStub.start(args.firstOrNull()?.toInt() ?: 0)
    println("Backend stand-in listening on port ${stub.port}")
    println("Base URL: ${stub.baseUrl}  (run the app with -Dddot.api.baseUrl=${stub.baseUrl})")
}

internal class HttpError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

internal class Blob(val bytes: ByteArray, val type: String, val expiresAtMs: Long = Long.MAX_VALUE)

internal data class User(val id: String, val countryCode: String, val phone: String, val createdAt: String)

internal data class Otp(val code: String, val requestId: String, val expiresAtMs: Long)

internal data class Access(val userId: String, val expiresAtMs: Long)

/** Everything the stand-in knows; [BackendStub.reset] replaces it with an empty one. */
internal class Db {
    val users = mutableListOf<User>()
    val otps = mutableMapOf<String, Otp>()
    var lastOtp: String? = null
    val access = mutableMapOf<String, Access>()
    val refresh = mutableMapOf<String, String>()
    val profiles = mutableMapOf<String, JsonObject>()
    val files = mutableMapOf<String, Blob>()
    val rows = mutableMapOf<String, MutableList<JsonObject>>()

    fun rows(collection: String) = rows.getOrPut(collection) { mutableListOf() }
}

private class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handler: (Call) -> Any?) {
    fun match(segments: List<String>): Map<String, String>? {
        if (segments.size != pattern.size) return null
        val params = mutableMapOf<String, String>()
        pattern.zip(segments).forEach { (p, s) ->
            if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
        }
        return params
    }
}

/** One request: its path parameters, query, body and signed-in user. */
internal class Call(val stub: BackendStub, val ex: HttpExchange, val params: Map<String, String>, val user: User?) {
    val db: Db get() = stub.db
    val me: User get() = user!!
    val raw: ByteArray = ex.requestBody.readBytes()
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    }
    private val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    fun limit(default: Int = 50): Int = q("limit")?.toIntOrNull()?.coerceAtLeast(1) ?: default
    fun need(obj: JsonObject, key: String): String =
        obj.str(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "VALIDATION_ERROR", "$key is required")
}

internal val gson = GsonBuilder().create()

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun iso(at: Instant = Instant.now()): String = ISO.format(at)

internal fun newId(): String = UUID.randomUUID().toString()

/** Reads the app's timestamps: ISO-8601 with or without zone or fraction, or a plain date (UTC). */
internal fun instant(value: String?): Instant? = value?.let { v ->
    runCatching { OffsetDateTime.parse(v).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(v).toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: runCatching { LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
}

internal fun json(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().apply { pairs.forEach { (k, v) -> add(k, v as? JsonElement ?: gson.toJsonTree(v)) } }

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.num(key: String): Double? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

internal fun JsonObject.bool(key: String): Boolean? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

internal fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

/** Copies the non-null members of [from] over this object's, leaving out [except]. */
internal fun JsonObject.merge(from: JsonObject, vararg except: String): JsonObject = apply {
    from.entrySet().filter { !it.value.isJsonNull && it.key !in except }.forEach { (k, v) -> add(k, v.deepCopy()) }
}

internal fun JsonObject.at(key: String): Instant? = instant(str(key))

/** [id] when the signed-in user owns that profile; 404 otherwise. */
internal fun Call.own(id: String?): String =
    id?.takeIf { db.profiles[it]?.str("_user") == me.id } ?: throw HttpError(404, "PROFILE_NOT_FOUND", "Profile not found")

/** Stores [record] in [collection] with the id, author and timestamps that the stand-in makes. */
internal fun Call.add(collection: String, record: JsonObject): JsonObject = record.apply {
    val now = iso()
    addProperty("id", newId())
    addProperty("created_by_user_id", me.id)
    addProperty("created_at", now)
    addProperty("updated_at", now)
    db.rows(collection).add(this)
}

/** A record of one of the signed-in user's profiles. */
internal fun Call.row(collection: String, id: String, key: String = "id"): JsonObject =
    db.rows(collection).firstOrNull { it.str(key) == id && db.profiles[it.str("profile_id")]?.str("_user") == me.id }
        ?: throw HttpError(404, "NOT_FOUND", "No such record")

/** Applies the body's fields to a stored record. */
internal fun Call.edit(collection: String, id: String): JsonObject =
    row(collection, id).merge(body, "id", "profile_id").apply { addProperty("updated_at", iso()) }

/** A profile's records newest first, narrowed by the query's from/to or date on [timeKey]. */
internal fun Call.rowsOf(collection: String, profileId: String, timeKey: String): List<JsonObject> {
    val from = instant(q("from"))
    val to = instant(q("to"))
    val date = q("date")
    return db.rows(collection).filter { r ->
        val t = r.at(timeKey)
        r.str("profile_id") == profileId &&
            (from == null || t != null && !t.isBefore(from)) &&
            (to == null || t != null && !t.isAfter(to)) &&
            (date == null || t?.atZone(ZoneOffset.UTC)?.toLocalDate()?.toString() == date)
    }.sortedByDescending { it.at(timeKey) }
}

internal fun page(records: List<JsonObject>, limit: Int) =
    json("records" to records.take(limit), "has_more" to (records.size > limit))

internal class Part(val fileName: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** The parts of a multipart/form-data body by name. */
internal fun Call.parts(): Map<String, Part> {
    val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
    if (boundary.isEmpty()) throw HttpError(400, "VALIDATION_ERROR", "A multipart body is expected")
    fun header(head: String, pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
    return String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
        val head = chunk.substringBefore("\r\n\r\n", "")
        val name = header(head, "[; ]name=\"([^\"]*)\"") ?: return@mapNotNull null
        val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        name to Part(header(head, "filename=\"([^\"]*)\""), header(head, "content-type:\\s*([^\\s;]+)"), content)
    }.toMap()
}
