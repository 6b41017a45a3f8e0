// Stand-in for the app's backend, which can't be had here: the CGM package store (its own small
// catalogue; nothing is sold here, so no profile has an entitlement unless a test gives it one) and
// the blood donor registry.
package com.zenladex.ddot.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Registers the package-store and blood-donor routes on BackendStub and keeps all their state in
 * rows of c.db. The package list is rebuilt from PLANS on each call, and the entitlement routes
 * only read rows. The donor routes write donor, block and report rows. Each donor create or update
 * goes through bump, which raises version by one, and then out, which returns a copy with an
 * availability object added. Search keeps other users' visible, unblocked donors of the wanted
 * group, or of a compatible group when asked. It filters them by distance or place and sorts
 * available donors first, then exact matches, then nearer ones.
 */
private class Plan(val code: String, val name: String, val sensors: Int, val days: Int, val discountPercent: Int, val badge: String)

private val PLANS = listOf(
    Plan("TWO_WEEKS", "Active", 1, 14, 0, ""),
    Plan("MONTHLY", "Plus", 2, 28, 5, "MOST_POPULAR"),
    Plan("QUARTERLY", "Elite", 6, 84, 10, ""),
    Plan("HALF_YEARLY", "Pro", 12, 168, 15, "BEST_VALUE"),
)
private const val SENSOR_PRICE_MINOR = 4_999_00

private val BLOOD_GROUPS = listOf("A", "B", "AB", "O").flatMap { listOf("${it}_POSITIVE", "${it}_NEGATIVE") }

internal fun BackendStub.storeAndDonorRoutes() {
    get("store/packages", auth = false) { json("items" to PLANS.map(::card)) }
    // No endpoint sells a package: "entitlements" holds only what a test puts there (with the
    // profile under "_profile" and the sensors under "_sensors").
    get("subscriptions/me") { c -> json("items" to c.entitlementsOf(c.own(c.q("profile_id")))) }
    get("subscriptions/active") { c -> json("items" to c.entitlementsOf(c.own(c.q("profile_id"))).filter(::isCovering)) }
    get("subscriptions/{id}") { c -> c.entitlement() }
    get("subscriptions/{id}/sensors") { c -> json("items" to (c.entitlement().get("_sensors") ?: JsonArray())) }

    get("blood-donors/consent") {
        json("version" to "1", "title" to "Blood donor consent", "statements" to listOf(
            "I am willing to be contacted by people who need blood.",
            "My blood group, area and availability are shown to users who search for donors.",
            "My phone number is given only if I allow it, and only to a user who asks for it.",
        ))
    }
    get("blood-donors/me") { c -> c.myDonor().out() }
    post("blood-donors/me") { c ->
        val profileId = c.own(c.body.str("profile_id"))
        val group = c.bloodGroup(c.need(c.body, "blood_group"))
        val consent = c.body.obj("consent")?.takeIf { it.bool("accepted") == true }
            ?: throw HttpError(400, "CONSENT_REQUIRED", "The donor consent must be accepted")
        val donor = c.db.rows("donors").firstOrNull { it.str("_user") == c.me.id }
            ?: json("id" to newId(), "_user" to c.me.id, "version" to 0).also { c.db.rows("donors") += it }
        donor.merge(json(
            "profile_id" to profileId, "blood_group" to group, "is_donor" to true,
            "is_available" to (c.body.bool("is_available") ?: true), "is_search_visible" to (c.body.bool("is_search_visible") ?: true),
            "share_phone_number" to (c.body.bool("share_phone_number") ?: false), "location" to c.body.obj("location"),
            "contact_preference" to c.body.str("contact_preference"), "notes" to c.body.str("notes"),
            "consent" to json("version" to consent.str("version"), "accepted_at" to iso()),
        )).bump().out()
    }
    patch("blood-donors/me") { c ->
        val donor = c.myDonor()
        c.body.num("version")?.let { if (it.toInt() != donor.num("version")?.toInt()) throw HttpError(409, "VERSION_CONFLICT", "The donor record changed meanwhile") }
        c.body.str("blood_group")?.let { c.bloodGroup(it) }
        donor.merge(c.body, "id", "profile_id", "version").bump().out()
    }
    post("blood-donors/me/availability") { c -> c.myDonor().merge(c.body).bump().out() }
    post("blood-donors/me/pause") { c -> c.myDonor().merge(json("is_available" to false)).bump().out() }
    delete("blood-donors/me") { c ->
        val donor = c.myDonor()
        c.db.rows("donors").remove(donor)
        json("id" to donor.str("id"), "withdrawn" to true)
    }
    get("blood-donors/search") { c ->
        val wanted = c.bloodGroup(c.q("blood_group") ?: throw HttpError(400, "VALIDATION_ERROR", "blood_group is required"))
        val lat = c.q("latitude")?.toDoubleOrNull()
        val lon = c.q("longitude")?.toDoubleOrNull()
        val radius = c.q("radius_km")?.toDoubleOrNull() ?: 25.0
        val blocked = c.db.rows("donor-blocks").filter { it.str("_user") == c.me.id }.map { it.str("donor_id") }
        val results = c.db.rows("donors").filter {
            it.str("_user") != c.me.id && it.bool("is_donor") == true && it.bool("is_search_visible") == true && it.str("id") !in blocked
        }.mapNotNull { d ->
            val group = d.str("blood_group")!!
            val match = when {
                group == wanted -> "EXACT"
                c.q("include_compatible") == "true" && canGive(group, wanted) -> "COMPATIBLE"
                else -> return@mapNotNull null
            }
            val loc = d.obj("location") ?: JsonObject()
            val distance = if (lat != null && lon != null && loc.num("latitude") != null && loc.num("longitude") != null) {
                distanceKm(lat, lon, loc.num("latitude")!!, loc.num("longitude")!!)
            } else null
            val near = when {
                distance != null -> distance <= radius
                c.q("pincode") != null -> loc.str("pincode") == c.q("pincode")
                c.q("city") != null -> loc.str("city").equals(c.q("city"), ignoreCase = true)
                c.q("state") != null -> loc.str("state").equals(c.q("state"), ignoreCase = true)
                else -> true
            }
            if (!near) return@mapNotNull null
            val available = d.bool("is_available") == true
            val phone = d.bool("share_phone_number") == true
            json(
                "donor_id" to d.str("id"), "display_name" to (c.db.nameOf(d.str("_user")!!) ?: "Donor"), "blood_group" to group,
                "match_type" to match, "distance_km" to distance?.let { (it * 10).roundToInt() / 10.0 },
                "location" to json("city" to loc.str("city"), "state" to loc.str("state"), "pincode" to loc.str("pincode")),
                "availability" to json("is_available" to available),
                "contact" to json("can_call" to (phone && available), "reveal_required" to phone),
            )
        }.sortedWith(compareBy(
            { it.obj("availability")!!.bool("is_available") != true }, { it.str("match_type") != "EXACT" }, { it.num("distance_km") ?: 0.0 },
        ))
        json("results" to results.take(c.limit(30)))
    }
    post("blood-donors/{donorId}/contact") { c ->
        val donor = c.otherDonor()
        if (donor.bool("share_phone_number") != true || donor.bool("is_available") != true) {
            throw HttpError(409, "DONOR_NOT_AVAILABLE", "This donor can't be contacted now")
        }
        val user = c.db.users.first { it.id == donor.str("_user") }
        json("donor_id" to donor.str("id"), "phone_number" to "${user.countryCode}${user.phone}")
    }
    post("blood-donors/{donorId}/block") { c ->
        val donorId = c.otherDonor().str("id")
        val blocks = c.db.rows("donor-blocks")
        if (blocks.none { it.str("_user") == c.me.id && it.str("donor_id") == donorId }) blocks += json("_user" to c.me.id, "donor_id" to donorId)
        json("blocked" to true, "donor_id" to donorId)
    }
    post("blood-donors/{donorId}/report") { c ->
        val donorId = c.otherDonor().str("id")
        val reports = c.db.rows("donor-reports")
        if (reports.any { it.str("_user") == c.me.id && it.str("donor_id") == donorId }) {
            throw HttpError(409, "DONOR_ALREADY_REPORTED", "You have already reported this donor")
        }
        val report = json("report_id" to newId(), "donor_id" to donorId, "reason" to c.need(c.body, "reason"), "_user" to c.me.id, "created_at" to iso())
        reports += report
        json("report_id" to report.str("report_id"), "donor_id" to donorId)
    }
}

private fun money(minor: Int) = json("amount_minor" to minor, "formatted" to "₹%,d".format(minor / 100), "currency" to "INR", "tax_inclusive" to true)

private fun card(plan: Plan): JsonObject {
    val original = SENSOR_PRICE_MINOR * plan.sensors
    val price = original * (100 - plan.discountPercent) / 100
    return json(
        "id" to "pkg-${plan.code.lowercase()}", "code" to plan.code, "title" to "CGM ${plan.name}", "subtitle" to plan.name,
        "description" to "${plan.sensors} sensor(s) covering ${plan.days} days", "device_count" to plan.sensors,
        "duration_days" to plan.days, "price" to money(price), "original_price" to money(original),
        "discount_percent" to plan.discountPercent, "savings_minor" to original - price,
        "exact_price_per_device_minor" to price / plan.sensors, "display_price_per_device_minor" to price / plan.sensors / 100 * 100,
        "price_per_device_minor" to price / plan.sensors, "features" to listOf("${plan.sensors} × 14-day sensor", "${plan.days} days of readings"),
        "badge" to plan.badge, "recommended" to (plan.badge == "MOST_POPULAR"), "is_available" to true,
    )
}

private fun Call.entitlementsOf(profileId: String) = db.rows("entitlements").filter { it.str("_profile") == profileId }

private fun Call.entitlement(): JsonObject = db.rows("entitlements")
    .firstOrNull { it.str("id") == p("id") && db.profiles[it.str("_profile")]?.str("_user") == me.id }
    ?: throw HttpError(404, "ENTITLEMENT_NOT_FOUND", "No such subscription")

/** Not cancelled, refunded, suspended or expired, and its coverage (if it has an end) not yet over. */
private fun isCovering(e: JsonObject): Boolean =
    e.str("status")?.uppercase() !in setOf("CANCELLED", "REFUNDED", "SUSPENDED", "EXPIRED") &&
        instant(e.str("coverage_expires_at"))?.isAfter(Instant.now()) != false

private fun Call.bloodGroup(raw: String): String =
    raw.uppercase().takeIf { it in BLOOD_GROUPS } ?: throw HttpError(400, "VALIDATION_ERROR", "Unknown blood group $raw")

private fun Call.myDonor(): JsonObject = db.rows("donors").firstOrNull { it.str("_user") == me.id }
    ?: throw HttpError(404, "DONOR_PROFILE_NOT_FOUND", "You are not registered as a donor")

private fun Call.otherDonor(): JsonObject = db.rows("donors").firstOrNull { it.str("id") == p("donorId") && it.str("_user") != me.id }
    ?: throw HttpError(404, "DONOR_PROFILE_NOT_FOUND", "No such donor")

private fun JsonObject.bump() = apply { addProperty("version", (num("version")?.toInt() ?: 0) + 1) }

private fun JsonObject.out() = deepCopy().merge(json("availability" to json("is_available" to (bool("is_available") ?: false))))

/** Red cells: the donor's A/B antigens must all be the recipient's, and Rh+ goes to Rh+ only. */
private fun canGive(donor: String, recipient: String): Boolean {
    val (donorAbo, donorRh) = donor.split('_')
    val (recipientAbo, recipientRh) = recipient.split('_')
    return donorAbo.replace("O", "").all { it in recipientAbo } && (donorRh == "NEGATIVE" || recipientRh == "POSITIVE")
}

private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
    return 6371 * 2 * asin(sqrt(a))
}
