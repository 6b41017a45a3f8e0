// Stand-in for the app's backend, which can't be had here: health logs (BMI, blood pressure, diet,
// exercise, insulin, steps), wellness logs, medications with their intakes, and nutrition read from
// the diet logs and glucose readings.
package com.zenladex.ddot.stubs.backend

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.roundToInt

/** Log endpoints and the field each one is dated by. */
private val LOGS = mapOf(
    "health/bmi" to "recorded_at", "health/bp" to "recorded_at", "logs/diet" to "recorded_at",
    "logs/exercise" to "logged_at", "logs/insulin" to "injected_at",
)
private val WELLNESS = listOf("menstrual", "symptoms", "mood", "sleep", "recovery", "stool", "urine")
private val WELLNESS_EDITABLE = setOf("sleep", "recovery", "stool", "urine")
private val WELLNESS_ENVELOPE = arrayOf("recorded_at", "source", "timezone")

internal fun BackendStub.healthRoutes() {
    LOGS.forEach { (path, timeKey) ->
        post(path) { c -> c.own(c.body.str("profile_id")); c.add(path, derive(path, JsonObject().merge(c.body))) }
        get(path) { c -> page(c.rowsOf(path, c.own(c.q("profile_id")), timeKey), c.limit()) }
    }
    listOf("logs/diet", "logs/exercise", "logs/insulin").forEach { path ->
        put("$path/{id}") { c -> derive(path, c.edit(path, c.p("id"))) }
    }
    delete("logs/insulin/{id}") { c ->
        val row = c.row("logs/insulin", c.p("id"))
        c.db.rows("logs/insulin").remove(row)
        json("message" to "Insulin log deleted", "id" to row.str("id"))
    }
    WELLNESS.forEach { kind ->
        val path = "wellness/$kind"
        post(path) { c -> c.add(path, c.wellness(kind, json("profile_id" to c.own(c.body.str("profile_id"))))) }
        get(path) { c -> json("records" to c.rowsOf(path, c.own(c.q("profile_id")), "recorded_at").take(c.limit())) }
        if (kind in WELLNESS_EDITABLE) put("$path/{id}") { c -> c.wellness(kind, c.row(path, c.p("id"))) }
    }
    post("health/steps/bulk") { c ->
        val profileId = c.own(c.body.str("profile_id"))
        var created = 0
        var updated = 0
        c.body.getAsJsonArray("days")?.map { it.asJsonObject }.orEmpty().forEach { day ->
            val existing = c.db.rows("health/steps").firstOrNull { it.str("profile_id") == profileId && it.str("date") == day.str("date") }
            if (existing != null) {
                existing.merge(day).addProperty("updated_at", iso())
                updated++
            } else {
                c.add("health/steps", JsonObject().merge(day).merge(json("profile_id" to profileId, "source" to c.body.str("source"))))
                created++
            }
        }
        json("created" to created, "updated" to updated)
    }
    get("health/steps") { c -> page(c.rowsOf("health/steps", c.own(c.q("profile_id")), "date"), c.limit()) }

    post("medications") { c ->
        c.own(c.body.str("profile_id"))
        c.add("medications", json("status" to "ACTIVE").merge(c.body))
    }
    get("medications") { c ->
        val profileId = c.own(c.q("profile_id"))
        val status = c.q("status")
        json("medications" to c.db.rows("medications").filter {
            it.str("profile_id") == profileId && (status == null || it.str("status").equals(status, ignoreCase = true))
        })
    }
    put("medications/{id}") { c -> c.edit("medications", c.p("id")) }
    post("medications/{id}/intakes/generate") { c ->
        json("generated" to c.generateIntakes(c.row("medications", c.p("id")), c.body.num("days")?.toInt() ?: 7))
    }
    get("intakes") { c ->
        val status = c.q("status")
        json("intakes" to c.rowsOf("intakes", c.own(c.q("profile_id")), "scheduled_at")
            .filter { status == null || it.str("status").equals(status, ignoreCase = true) }.take(c.limit(100)))
    }
    post("medications/{id}/intakes/mark") { c ->
        val medicationId = c.row("medications", c.p("id")).str("id")
        val intake = c.row("intakes", c.need(c.body, "intake_id"))
        if (intake.str("medication_id") != medicationId) throw HttpError(404, "NOT_FOUND", "No such intake for this medication")
        val status = c.need(c.body, "status").uppercase()
        intake.merge(json("status" to status, "taken_at" to (c.body.str("taken_at") ?: iso().takeIf { status == "TAKEN" }), "updated_at" to iso()))
    }

    get("nutrition/day-summary") { c ->
        val profileId = c.own(c.q("profile_id"))
        val meals = c.mealsOfDay(profileId)
        json(
            "profile_id" to profileId, "date" to c.q("date"), "timezone" to c.q("timezone"), "calculated_at" to iso(),
            "meal_count" to meals.size, "total_calories" to meals.sumOf { it.num("total_calories") ?: 0.0 },
            "enrichment" to json("ready_count" to meals.size, "pending_count" to 0, "failed_count" to 0, "is_complete" to true),
        )
    }
    get("nutrition/meals") { c ->
        val profileId = c.own(c.q("profile_id"))
        val meals = c.mealsOfDay(profileId)
        val limit = c.limit(20)
        json("profile_id" to profileId, "records" to meals.take(limit).map { c.mealItem(it) }, "has_more" to (meals.size > limit))
    }
}

/** Values the stand-in works out from what was sent: the BMI, a meal's calories. */
private fun derive(path: String, record: JsonObject): JsonObject = record.apply {
    if (path == "health/bmi") {
        val metres = (num("height_cm") ?: 0.0) / 100
        if (metres > 0) addProperty("bmi", ((num("weight_kg") ?: 0.0) / (metres * metres) * 10).roundToInt() / 10.0)
    }
    if (path == "logs/diet") {
        addProperty("total_calories", getAsJsonArray("items")?.sumOf { it.asJsonObject.num("calories") ?: 0.0 } ?: 0.0)
    }
}

/** A wellness record keeps its time, source and zone at the top and the rest of the entry in data. */
private fun Call.wellness(kind: String, record: JsonObject): JsonObject = record.apply {
    own(body.str("profile_id"))
    WELLNESS_ENVELOPE.forEach { k -> body.get(k)?.takeUnless { it.isJsonNull }?.let { add(k, it) } }
    addProperty("kind", kind.uppercase())
    add("data", (obj("data") ?: JsonObject()).merge(body, "profile_id", *WELLNESS_ENVELOPE))
    if (has("id")) addProperty("updated_at", iso())
}

/** Makes the pending intakes of the coming [days] (UTC) at the medication's times, once each. */
private fun Call.generateIntakes(medication: JsonObject, days: Int): Int {
    val times = medication.obj("frequency")?.getAsJsonArray("times")?.mapNotNull { t ->
        Regex("^\\s*(\\d{1,2}):(\\d{1,2})").find(t.asString)?.destructured?.let { (h, m) -> LocalTime.of(h.toInt(), m.toInt()) }
    }.orEmpty().ifEmpty { listOf(LocalTime.of(9, 0)) }
    val first = medication.str("start_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val last = medication.str("end_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val today = LocalDate.now(ZoneOffset.UTC)
    var made = 0
    for (day in (0 until days.coerceAtLeast(0)).map { today.plusDays(it.toLong()) }) {
        if (first != null && day < first || last != null && day > last) continue
        for (time in times) {
            val at = iso(day.atTime(time).toInstant(ZoneOffset.UTC))
            if (db.rows("intakes").any { it.str("medication_id") == medication.str("id") && it.str("scheduled_at") == at }) continue
            add("intakes", json(
                "profile_id" to medication.str("profile_id"), "medication_id" to medication.str("id"),
                "medication_name" to medication.str("name"), "scheduled_at" to at, "status" to "PENDING",
            ))
            made++
        }
    }
    return made
}

/** The diet logs of the query's date in its timezone, or of its from/to when given. */
private fun Call.mealsOfDay(profileId: String): List<JsonObject> {
    val zone = runCatching { ZoneId.of(q("timezone")) }.getOrDefault(ZoneOffset.UTC)
    val day = q("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now(zone)
    val from = instant(q("from")) ?: day.atStartOfDay(zone).toInstant()
    val to = instant(q("to")) ?: day.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1)
    return db.rows("logs/diet").filter { r ->
        r.str("profile_id") == profileId && r.at("recorded_at")?.let { !it.isBefore(from) && !it.isAfter(to) } == true
    }.sortedByDescending { it.at("recorded_at") }
}

private fun Call.mealItem(meal: JsonObject): JsonObject {
    val names = meal.getAsJsonArray("items")?.mapNotNull { it.asJsonObject.str("name") }.orEmpty()
    return json(
        "diet_log_id" to meal.str("id"), "meal_type" to meal.str("meal_type"), "recorded_at" to meal.str("recorded_at"),
        "meal_name" to names.joinToString(", ").ifBlank { meal.str("meal_type") }, "estimated_calories" to meal.num("total_calories"),
    ).apply {
        if (q("include_glucose") != "false") add("glucose_impact", glucoseImpact(meal.str("profile_id")!!, meal.at("recorded_at")!!))
    }
}

/** The meal's glucose: the last reading of the half hour before it against the peak of the two hours after. */
private fun Call.glucoseImpact(profileId: String, at: Instant): JsonObject {
    val readings = db.rows("readings").filter { it.str("profile_id") == profileId }
    val before = readings.filter { r -> r.at("recorded_at")!!.let { it <= at && it > at.minusSeconds(1800) } }
        .maxByOrNull { it.at("recorded_at")!! }
    val peak = readings.filter { r -> r.at("recorded_at")!!.let { it > at && it <= at.plusSeconds(7200) } }
        .maxByOrNull { it.num("glucose_mgdl")!! }
    if (before == null || peak == null) {
        val pending = Instant.now() < at.plusSeconds(7200)
        return json("status" to if (pending) "PENDING" else "READY", "classification" to "UNKNOWN")
    }
    val rise = peak.num("glucose_mgdl")!! - before.num("glucose_mgdl")!!
    val classification = when {
        rise < 30 -> "MAINTAINED"
        rise < 50 -> "MILD_SPIKE"
        rise < 80 -> "MODERATE_SPIKE"
        else -> "HIGH_SPIKE"
    }
    return json(
        "status" to "READY", "classification" to classification, "before_mgdl" to before.num("glucose_mgdl"),
        "peak_mgdl" to peak.num("glucose_mgdl"), "rise_mgdl" to rise, "peak_at" to peak.str("recorded_at"),
        "time_to_peak_minutes" to ((peak.at("recorded_at")!!.epochSecond - at.epochSecond) / 60).toInt(),
    )
}
