// Stand-in for the app's backend, which can't be had here: profile sharing between its users
// (invite, accept, reject, cancel, revoke, remove, permissions), the notifications those events make,
// a viewer's read-only access to a shared profile, and medical records with their documents.
package com.zenladex.ddot.stubs.backend

import com.google.gson.JsonObject

private const val SIGNED_URL_SECONDS = 3600

/** What a new share grants unless the invite says otherwise (the app's SharePermissionsDto defaults). */
private val DEFAULT_PERMISSIONS = listOf(
    "glucose_readings", "glucose_trends", "glucose_summary", "hba1c", "time_in_range", "bmi", "blood_pressure",
    "steps", "sensor_status", "active_sensor_summary", "medical_records",
).associateWith { true } + mapOf("diet_logs" to false, "exercise_logs" to false)

/** A share action: who may take it, the status it needs and the one it leaves. */
private class Action(val byRecipient: Boolean, val from: String, val to: String, val stamp: String)

private val ACTIONS = mapOf(
    "accept" to Action(true, "PENDING", "ACCEPTED", "acceptedAt"),
    "reject" to Action(true, "PENDING", "REJECTED", "rejectedAt"),
    "remove" to Action(true, "ACCEPTED", "REMOVED", "removedAt"),
    "cancel" to Action(false, "PENDING", "CANCELLED", "cancelledAt"),
    "revoke" to Action(false, "ACCEPTED", "REVOKED", "revokedAt"),
)

private val MESSAGES = mapOf(
    "REQUESTED" to "%s wants to share a profile with you",
    "ACCEPTED" to "%s accepted your profile share",
    "REJECTED" to "%s declined your profile share",
    "REMOVED" to "%s removed the profile you shared",
    "CANCELLED" to "%s cancelled a profile share request",
    "REVOKED" to "%s stopped sharing a profile with you",
    "PERMISSIONS_UPDATED" to "%s changed what you can see of a shared profile",
)

/** Shared-profile lists: the owner's records, and the permission each needs. */
private val SHARED_LISTS = mapOf(
    "blood-pressure" to Triple("health/bp", "recorded_at", "blood_pressure"),
    "bmi" to Triple("health/bmi", "recorded_at", "bmi"),
    "diet" to Triple("logs/diet", "recorded_at", "diet_logs"),
    "steps" to Triple("health/steps", "date", "steps"),
    "exercise" to Triple("logs/exercise", "logged_at", "exercise_logs"),
)

internal fun BackendStub.sharingRoutes() {
    post("contacts/match-users") { c ->
        json("matches" to c.body.getAsJsonArray("phone_numbers")?.map { it.asString }.orEmpty().map { number ->
            val digits = number.filter(Char::isDigit)
            val user = c.db.users.firstOrNull { u ->
                digits.isNotEmpty() && (digits == (u.countryCode + u.phone).filter(Char::isDigit) || digits == u.phone.filter(Char::isDigit))
            }
            json("phoneNumber" to number, "userId" to user?.id, "isRegistered" to (user != null))
        })
    }
    post("shares") { c ->
        val profileId = c.own(c.body.str("profile_id"))
        val recipient = c.db.users.firstOrNull { it.id == c.body.str("owner_ddot_uid") }
            ?: throw HttpError(404, "USER_NOT_FOUND", "The recipient is not a user")
        if (recipient == c.me) throw HttpError(400, "CANNOT_SHARE_WITH_SELF", "A profile can't be shared with its owner")
        if (c.db.rows("shares").any { it.live() && it.str("sharedProfileId") == profileId && it.str("recipientUserId") == recipient.id }) {
            throw HttpError(409, "SHARE_EXISTS", "This profile is already shared with this user")
        }
        val now = iso()
        val share = json(
            "id" to newId(), "sharedProfileId" to profileId, "sharerUserId" to c.me.id, "recipientUserId" to recipient.id,
            "scope" to (c.body.str("scope") ?: "FULL_PROFILE"), "relationship" to (c.body.str("relationship") ?: "OTHER"),
            "permissions" to json(*DEFAULT_PERMISSIONS.toList().toTypedArray()).merge(c.body.obj("permissions") ?: JsonObject()),
            "status" to "PENDING", "createdAt" to now, "updatedAt" to now,
        )
        c.db.rows("shares") += share
        c.notify(share, "REQUESTED")
        c.shareJson(share)
    }
    get("shares/incoming") { c -> json("shares" to c.liveShares("recipientUserId")) }
    get("shares/outgoing") { c -> json("shares" to c.liveShares("sharerUserId")) }
    put("shares/{id}") { c ->
        val share = c.share(byRecipient = false)
        if (!share.live()) throw HttpError(409, "INVALID_SHARE_STATE", "The share is ${share.str("status")}")
        share.obj("permissions")!!.merge(c.body.obj("permissions") ?: JsonObject())
        share.addProperty("updatedAt", iso())
        c.notify(share, "PERMISSIONS_UPDATED")
        c.shareJson(share)
    }
    ACTIONS.forEach { (name, action) ->
        post("shares/{id}/$name") { c ->
            val share = c.share(action.byRecipient)
            if (share.str("status") != action.from) {
                throw HttpError(409, "INVALID_SHARE_STATE", "The share is ${share.str("status")}; $name needs ${action.from}")
            }
            val now = iso()
            share.merge(json("status" to action.to, action.stamp to now, "updatedAt" to now, "reason" to c.body.str("reason")))
            c.notify(share, action.to)
            json("share" to c.shareJson(share))
        }
    }

    get("notifications") { c ->
        val limit = c.limit()
        val page = c.q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val list = c.notifications(c.q("scope"), c.q("profile_id"))
            .filter { (c.q("unread_only") != "true" || it.bool("is_read") != true) && (c.q("type") == null || it.str("type") == c.q("type")) }
        json("notifications" to list.drop((page - 1) * limit).take(limit), "page_meta" to json("page" to page, "limit" to limit, "total" to list.size))
    }
    get("notifications/unread-count") { c ->
        val unread = c.notifications(null, null).filter { it.bool("is_read") != true }
        val account = unread.count { it.str("profile_id") == null }
        json("total" to unread.size, "account" to account, "profile" to unread.size - account)
    }
    put("notifications/{id}/read") { c ->
        val note = c.notifications(null, null).firstOrNull { it.str("id") == c.p("id") }
            ?: throw HttpError(404, "NOT_FOUND", "No such notification")
        if (note.bool("is_read") != true) note.merge(json("is_read" to true, "read_at" to iso()))
        json("notification" to note)
    }
    put("notifications/read-all") { c ->
        val unread = c.notifications(c.body.str("scope"), c.body.str("profile_id")).filter { it.bool("is_read") != true }
        unread.forEach { it.merge(json("is_read" to true, "read_at" to iso())) }
        json("updated" to unread.size)
    }

    get("shared-profiles/{shareId}/glucose/summary") { c -> c.glucoseSummary(c.shared("glucose_summary")) }
    get("shared-profiles/{shareId}/glucose/trends") { c -> c.glucoseTrends(c.shared("glucose_trends")) }
    get("shared-profiles/{shareId}/active-sensor-summary") { c -> c.latest(c.shared("active_sensor_summary"), pairedOnly = true) }
    get("shared-profiles/{shareId}/glucose/latest") { c -> c.latest(c.shared("glucose_readings")) }
    get("shared-profiles/{shareId}/glucose/readings") { c -> c.readingsPage(c.shared("glucose_readings")) }
    SHARED_LISTS.forEach { (path, list) ->
        val (collection, timeKey, permission) = list
        get("shared-profiles/{shareId}/$path") { c -> page(c.rowsOf(collection, c.shared(permission), timeKey), c.limit(100)) }
    }

    post("profiles/{profileId}/medical-records") { c ->
        val profileId = c.own(c.p("profileId"))
        val parts = c.parts()
        val file = parts["file"] ?: throw HttpError(400, "VALIDATION_ERROR", "file is required")
        val blob = newId()
        c.db.files[blob] = Blob(file.bytes, file.type ?: "application/octet-stream")
        c.add("medical-records", json(
            "profile_id" to profileId, "file_name" to (file.fileName ?: "document"), "file_type" to (file.type ?: "application/octet-stream"),
            "file_size" to file.bytes.size, "title" to parts["title"]?.text.orEmpty(), "category" to (parts["category"]?.text ?: "Other"),
            "_blob" to blob,
        )).apply { add("doc_id", get("id")) }
    }
    get("profiles/{profileId}/medical-records") { c -> c.documents(c.own(c.p("profileId"))) }
    get("profiles/{profileId}/medical-records/{docId}") { c -> c.document(c.own(c.p("profileId"))) }
    get("shared-profiles/{shareId}/medical-records") { c -> c.documents(c.shared("medical_records")) }
    get("shared-profiles/{shareId}/medical-records/{docId}") { c -> c.document(c.shared("medical_records")) }
}

/** [id] when the signed-in user owns that profile or has it shared with them. */
internal fun Call.viewable(id: String): String = id.takeIf {
    db.profiles[it]?.str("_user") == me.id ||
        db.rows("shares").any { s -> s.str("sharedProfileId") == it && s.str("recipientUserId") == me.id && s.str("status") == "ACCEPTED" }
} ?: throw HttpError(404, "PROFILE_NOT_FOUND", "Profile not found")

private fun JsonObject.live() = str("status") in setOf("PENDING", "ACCEPTED")

private fun Call.liveShares(side: String) =
    db.rows("shares").filter { it.str(side) == me.id && it.live() }.sortedByDescending { it.str("createdAt") }.map { shareJson(it) }

/** The share of the path, if the signed-in user is the side that may act on it. */
private fun Call.share(byRecipient: Boolean): JsonObject =
    db.rows("shares").firstOrNull { it.str("id") == p("id") && it.str(if (byRecipient) "recipientUserId" else "sharerUserId") == me.id }
        ?: throw HttpError(404, "SHARE_NOT_FOUND", "No such share")

/** The shared profile's id, when the path's share is accepted by the signed-in user and grants [permission]. */
private fun Call.shared(permission: String): String {
    val share = db.rows("shares").firstOrNull { it.str("id") == p("shareId") && it.str("recipientUserId") == me.id && it.str("status") == "ACCEPTED" }
        ?: throw HttpError(404, "SHARE_NOT_FOUND", "No such accepted share")
    if (share.obj("permissions")?.bool(permission) != true) throw HttpError(403, "PERMISSION_DENIED", "The share does not grant $permission")
    return share.str("sharedProfileId")!!
}

private fun Call.shareJson(share: JsonObject): JsonObject {
    val profile = db.profiles[share.str("sharedProfileId")]
    val recipient = db.users.firstOrNull { it.id == share.str("recipientUserId") }
    return share.deepCopy().merge(json(
        "sharerName" to db.nameOf(share.str("sharerUserId")!!), "sharedProfileName" to profile?.str("full_name"),
        "sharedProfileType" to profile?.str("profile_type"), "recipientName" to recipient?.let { db.nameOf(it.id) },
        "recipientPhone" to recipient?.let { "${it.countryCode}${it.phone}" },
    ))
}

/** Tells the other side of [share] about an event the signed-in user made. */
private fun Call.notify(share: JsonObject, event: String) {
    val toRecipient = share.str("sharerUserId") == me.id
    val route = if (!toRecipient) "outgoing_shares" else if (event == "PERMISSIONS_UPDATED") "shared_profile" else "incoming_shares"
    db.rows("notifications") += json(
        "id" to newId(), "user_id" to share.str(if (toRecipient) "recipientUserId" else "sharerUserId"),
        "type" to "PROFILE_SHARE_$event", "title" to "Profile sharing",
        "message" to MESSAGES.getValue(event).format(db.nameOf(me.id) ?: "${me.countryCode} ${me.phone}"),
        "is_read" to false, "created_at" to iso(),
        "metadata" to json("share_id" to share.str("id"), "route" to route, "status" to share.str("status")),
    )
}

/** The signed-in user's notifications, newest first; the profile scope holds those of one profile. */
private fun Call.notifications(scope: String?, profileId: String?) = db.rows("notifications")
    .filter { it.str("user_id") == me.id && (scope != "profile" || it.str("profile_id") != null && (profileId == null || it.str("profile_id") == profileId)) }
    .sortedByDescending { it.str("created_at") }

private fun Call.documents(profileId: String) =
    json("documents" to db.rows("medical-records").filter { it.str("profile_id") == profileId }.sortedByDescending { it.str("created_at") })

/** A document of the path with a link that serves its file for a while. */
private fun Call.document(profileId: String): JsonObject {
    val doc = db.rows("medical-records").firstOrNull { it.str("id") == p("docId") && it.str("profile_id") == profileId }
        ?: throw HttpError(404, "NOT_FOUND", "No such document")
    val file = db.files.getValue(doc.str("_blob")!!)
    val url = serve(Blob(file.bytes, file.type, System.currentTimeMillis() + SIGNED_URL_SECONDS * 1000L))
    return json(
        "doc_id" to doc.str("id"), "file_name" to doc.str("file_name"), "file_type" to doc.str("file_type"), "signed_url" to url,
        "expires_in_seconds" to SIGNED_URL_SECONDS, "title" to doc.str("title"), "category" to doc.str("category"),
        "created_at" to doc.str("created_at"), "updated_at" to doc.str("updated_at"),
    )
}
