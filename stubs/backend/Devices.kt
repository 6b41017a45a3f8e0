// Stand-in for the app's backend, which can't be had here: sensor devices (activation, pairing
// status, D3 password, secret backup, sessions, unpair, telemetry) and the glucose readings they
// upload, with the summaries and trends read from them.
package com.zenladex.ddot.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

private const val WARMUP_SECONDS = 3600L
private const val SENSOR_LIFE_DAYS = 14L
private val random = SecureRandom()

internal fun BackendStub.glucoseAndDeviceRoutes() {
    post("devices/activate") { c ->
        val profileId = c.own(c.body.str("profile_id"))
        val serial = c.need(c.body, "serial_number")
        val device = c.db.rows("devices").firstOrNull {
            it.str("profile_id") == profileId && it.str("serial_number") == serial && it.bool("is_unpaired") != true
        } ?: c.add("devices", json("profile_id" to profileId, "serial_number" to serial, "is_unpaired" to false)).apply {
            add("device_id", get("id"))
        }
        listOf("device_model", "device_name", "ble_identifier").forEach { k -> c.body.str(k)?.let { device.addProperty(k, it) } }
        val startedAt = c.body.at("activated_at") ?: Instant.now()
        val expiresAt = c.body.at("expires_at") ?: startedAt.plus(SENSOR_LIFE_DAYS, ChronoUnit.DAYS)
        c.db.rows("sessions").filter { it.str("device_id") == device.str("id") }.forEach { it.addProperty("is_primary", false) }
        val session = c.add("sessions", json(
            "profile_id" to profileId, "device_id" to device.str("id"), "status" to "WARMUP", "is_primary" to true,
            "activated_at" to iso(startedAt), "expires_at" to iso(expiresAt), "activation_method" to c.body.str("activation_method"),
        )).apply { add("session_id", get("id")) }
        json(
            "device_id" to device.str("id"), "session_id" to session.str("id"), "status" to "WARMUP",
            "expires_at" to iso(expiresAt), "warmup_start_at" to iso(startedAt),
            "warmup_remaining_seconds" to (WARMUP_SECONDS - (Instant.now().epochSecond - startedAt.epochSecond)).coerceAtLeast(0),
        )
    }
    post("devices/{id}/pairing-status") { c ->
        val device = c.row("devices", c.p("id"))
        val status = c.need(c.body, "status")
        c.body.str("session_id")?.let { c.session(it, device) }?.merge(
            JsonObject().merge(c.body, "profile_id", "session_id", "reported_at").merge(json("status" to status, "updated_at" to iso())),
        )
        json("acknowledged" to true, "status" to status, "reported_at" to (c.body.str("reported_at") ?: iso()))
    }
    get("devices/{id}/d3-password") { c ->
        json("d3_password" to (c.row("devices", c.p("id")).str("_d3_password")
            ?: throw HttpError(404, "D3_PASSWORD_NOT_FOUND", "No D3 password was provisioned for this device")))
    }
    post("devices/{id}/d3-password/provision") { c ->
        val device = c.row("devices", c.p("id"))
        if (!device.has("_d3_password")) device.addProperty("_d3_password", "%04d".format(random.nextInt(10_000)))
        json("d3_password" to device.str("_d3_password"))
    }
    post("devices/{id}/d3-password/confirm") { c ->
        val device = c.row("devices", c.p("id"))
        if (!device.has("_d3_password")) throw HttpError(404, "D3_PASSWORD_NOT_FOUND", "No D3 password was provisioned for this device")
        device.addProperty("_d3_password_confirmed_at", iso())
        json("acknowledged" to true, "success" to true)
    }
    post("devices/{id}/secret-backup") { c ->
        c.need(c.body, "encrypted_secret")
        c.row("devices", c.p("id")).add("_secret", JsonObject().merge(c.body, "profile_id"))
        json("acknowledged" to true, "success" to true)
    }
    post("devices/{id}/secret-restore") { c ->
        c.row("devices", c.p("id")).obj("_secret") ?: throw HttpError(404, "SECRET_NOT_FOUND", "No secret was backed up for this device")
    }
    post("sessions/{id}/cancel") { c ->
        val session = c.row("sessions", c.p("id"))
        session.merge(json("status" to "CANCELLED", "end_reason" to c.body.str("end_reason"), "ended_at" to iso()))
        json("session_id" to session.str("id"), "status" to "CANCELLED")
    }
    post("devices/{id}/unpair") { c ->
        c.row("devices", c.p("id")).merge(json("is_unpaired" to true, "unpaired_at" to iso(), "unpair_reason" to c.body.str("reason")))
        json("unpaired" to true)
    }
    get("devices") { c ->
        val profileId = c.own(c.q("profile_id"))
        json("devices" to c.db.rows("devices").filter { it.str("profile_id") == profileId }.map { c.deviceJson(it) })
    }
    get("devices/{id}") { c -> c.deviceJson(c.row("devices", c.p("id"))) }
    post("devices/{id}/telemetry") { c ->
        c.row("devices", c.p("id")).add("_telemetry", c.body.deepCopy())
        json("acknowledged" to true, "reported_at" to (c.body.str("reported_at") ?: iso()))
    }

    post("glucose/readings/bulk") { c ->
        val profileId = c.own(c.body.str("profile_id"))
        val device = c.row("devices", c.need(c.body, "device_id"))
        val items = c.body.getAsJsonArray("readings")?.map { it.asJsonObject }.orEmpty()
        val rejected = JsonArray()
        var inserted = 0
        var deduped = 0
        items.forEach { r ->
            val at = r.at("recorded_at")
            val reason = when {
                at == null -> "INVALID_RECORDED_AT"
                r.num("glucose_mgdl") == null -> "MISSING_GLUCOSE"
                r.bool("crc_valid") == false -> "CRC_INVALID"
                else -> null
            }
            when {
                reason != null -> rejected.add(json("sequence_no" to r.get("sequence_no"), "recorded_at" to r.str("recorded_at"), "reason" to reason))
                c.db.rows("readings").any { it.str("device_id") == device.str("id") && it.at("recorded_at") == at } -> deduped++
                else -> {
                    c.add("readings", JsonObject().merge(r).merge(json(
                        "profile_id" to profileId, "device_id" to device.str("id"), "session_id" to c.body.str("session_id"),
                        "recorded_at" to iso(at!!), "source" to "BLE",
                    )))
                    inserted++
                }
            }
        }
        c.readingsOf(profileId).firstOrNull { it.str("device_id") == device.str("id") }?.let {
            device.merge(json("last_reading_value" to it.num("glucose_mgdl")?.toInt(), "last_seen_at" to it.str("recorded_at")))
        }
        json(
            "received_count" to items.size, "inserted_count" to inserted, "deduped_count" to deduped,
            "rejected_count" to rejected.size(), "rejected" to rejected, "failed_count" to 0, "failed" to JsonArray(),
        )
    }
    post("glucose/readings/manual") { c ->
        val profileId = c.own(c.body.str("profile_id"))
        val at = c.body.at("recorded_at") ?: throw HttpError(400, "VALIDATION_ERROR", "recorded_at is required")
        if (c.body.num("glucose_mgdl") == null) throw HttpError(400, "VALIDATION_ERROR", "glucose_mgdl is required")
        val reading = c.add("readings", JsonObject().merge(c.body).merge(json(
            "profile_id" to profileId, "device_id" to (c.body.str("device_id") ?: "00000000-0000-0000-0000-000000000000"), "recorded_at" to iso(at), "source" to "MANUAL",
        )))
        json(
            "reading_id" to reading.str("id"), "profile_id" to profileId, "glucose_mgdl" to reading.get("glucose_mgdl"),
            "recorded_at" to reading.str("recorded_at"), "reading_type" to reading.str("reading_type"), "source" to "MANUAL",
        )
    }
    get("glucose/readings") { c -> c.readingsPage(c.own(c.q("profile_id"))) }
    get("glucose/latest") { c -> c.latest(c.own(c.q("profile_id"))) }
}

private fun Call.session(id: String, device: JsonObject): JsonObject =
    db.rows("sessions").firstOrNull { it.str("id") == id && it.str("device_id") == device.str("id") }
        ?: throw HttpError(404, "SESSION_NOT_FOUND", "No such session for this device")

/** A device with its sessions, whose warm-up and expiry the stand-in moves on with the clock. */
private fun Call.deviceJson(device: JsonObject): JsonObject {
    val now = Instant.now()
    val sessions = db.rows("sessions").filter { it.str("device_id") == device.str("id") }.sortedByDescending { it.str("activated_at") }
    sessions.forEach { s ->
        val status = s.str("status").orEmpty()
        if (status == "WARMUP" && s.at("activated_at")!!.plusSeconds(WARMUP_SECONDS) <= now) s.addProperty("status", "ACTIVE")
        if (status !in setOf("CANCELLED", "EXPIRED") && s.at("expires_at")!! <= now) s.addProperty("status", "EXPIRED")
    }
    return device.deepCopy().apply {
        add("latest_session", sessions.firstOrNull() ?: JsonNull.INSTANCE)
        if (q("include_sessions") == "true") add("sessions", gson.toJsonTree(sessions))
    }
}

/** A profile's readings newest first, narrowed by the query's device, from/to and window. */
internal fun Call.readingsOf(profileId: String): List<JsonObject> {
    val since = q("window")?.let { w ->
        Regex("(\\d+)([hdw])").matchEntire(w.lowercase())?.destructured?.let { (n, unit) ->
            Instant.now().minusSeconds(n.toLong() * mapOf("h" to 3600L, "d" to 86_400L, "w" to 604_800L).getValue(unit))
        }
    }
    val deviceId = q("device_id")
    return rowsOf("readings", profileId, "recorded_at")
        .filter { (deviceId == null || it.str("device_id") == deviceId) && (since == null || it.at("recorded_at")!! >= since) }
}

internal fun Call.readingsPage(profileId: String): JsonObject {
    val limit = limit(100)
    val page = q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val all = readingsOf(profileId)
    return json(
        "readings" to all.drop((page - 1) * limit).take(limit),
        "page_meta" to json("page" to page, "limit" to limit, "total_estimate" to all.size),
    )
}

/** The newest reading of each device, newest first. */
internal fun Call.latest(profileId: String, pairedOnly: Boolean = false): JsonObject {
    val unpaired = db.rows("devices").filter { it.bool("is_unpaired") == true }.mapNotNull { it.str("id") }.toSet()
    return json("readings" to readingsOf(profileId).distinctBy { it.str("device_id") }
        .filter { !pairedOnly || it.str("device_id") !in unpaired })
}

internal fun Call.glucoseSummary(profileId: String): JsonObject {
    val readings = readingsOf(profileId)
    if (readings.isEmpty()) return json("readings_count" to 0)
    val values = readings.map { it.num("glucose_mgdl")!! }
    val average = values.average()
    val high = readings.maxBy { it.num("glucose_mgdl")!! }
    val low = readings.minBy { it.num("glucose_mgdl")!! }
    fun round1(v: Double) = (v * 10).roundToInt() / 10.0
    return json(
        "avg_glucose" to round1(average), "readings_count" to readings.size,
        "time_in_range_percent" to round1(values.count { it in 70.0..180.0 } * 100.0 / values.size),
        "high_value" to high.num("glucose_mgdl")!!.toInt(), "high_recorded_at" to high.str("recorded_at"),
        "low_value" to low.num("glucose_mgdl")!!.toInt(), "low_recorded_at" to low.str("recorded_at"),
        // The usual estimate of HbA1c (%) from the mean glucose (mg/dL).
        "estimated_hba1c" to round1((average + 46.7) / 28.7),
    )
}

/** Hourly means of the last 24 hours. */
internal fun Call.glucoseTrends(profileId: String): JsonObject {
    val since = Instant.now().minus(24, ChronoUnit.HOURS)
    val points = readingsOf(profileId).filter { it.at("recorded_at")!! >= since }
        .groupBy { it.at("recorded_at")!!.truncatedTo(ChronoUnit.HOURS) }.toSortedMap()
        .map { (hour, rs) -> json("timestamp" to iso(hour), "glucose_mgdl" to rs.map { it.num("glucose_mgdl")!! }.average().roundToInt()) }
    return json("points" to points)
}
