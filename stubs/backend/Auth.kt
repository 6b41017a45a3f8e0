// Stand-in for the app's backend, which can't be had here: phone sign-in (send-otp prints the
// one-time code it makes), tokens, the user's profile and photo, push tokens and alert settings.
package com.zenladex.ddot.stubs.backend

import com.google.gson.JsonObject
import java.security.SecureRandom

private const val OTP_TTL_SECONDS = 300
private const val ACCESS_TTL_SECONDS = 3600
private val random = SecureRandom()

internal fun BackendStub.authRoutes() {
    post("auth/send-otp", auth = false) { c ->
        val (cc, phone) = c.phone()
        val otp = Otp("%06d".format(random.nextInt(1_000_000)), newId(), System.currentTimeMillis() + OTP_TTL_SECONDS * 1000L)
        c.db.otps["$cc $phone"] = otp
        c.db.lastOtp = otp.code
        println("[backend stand-in] one-time code for $cc $phone: ${otp.code}")
        json(
            "otp_request_id" to otp.requestId, "expires_in_seconds" to OTP_TTL_SECONDS, "cooldown_seconds" to 30,
            "user_id" to c.db.userBy(cc, phone)?.id,
        )
    }
    post("auth/verify-otp", auth = false) { c ->
        val (cc, phone) = c.phone()
        val otp = c.db.otps["$cc $phone"]
        if (otp == null || otp.expiresAtMs < System.currentTimeMillis() || otp.code != c.body.str("otp")) {
            throw HttpError(400, "INVALID_OTP", "The code is wrong or has expired")
        }
        c.db.otps.remove("$cc $phone")
        val existing = c.db.userBy(cc, phone)
        val user = existing ?: c.db.newUser(cc, phone)
        c.db.tokens(user).merge(json("is_new_user" to (existing == null), "user" to user.toJson()))
    }
    post("auth/register", auth = false) { c ->
        val (cc, phone) = c.phone()
        val existing = c.db.userBy(cc, phone)
        val user = existing ?: c.db.newUser(cc, phone)
        json("user_id" to user.id, "is_new_user" to (existing == null), "user" to user.toJson())
    }
    post("auth/refresh", auth = false) { c ->
        val userId = c.db.refresh.remove(c.body.str("refresh_token").orEmpty())
            ?: throw HttpError(401, "INVALID_REFRESH_TOKEN", "Unknown or used refresh token")
        c.db.tokens(c.db.users.first { it.id == userId })
    }
    post("auth/logout", auth = false) { c ->
        c.body.str("refresh_token")?.let { c.db.refresh.remove(it) }
        c.ex.requestHeaders.getFirst("Authorization")?.let { c.db.access.remove(it.removePrefix("Bearer ").trim()) }
        json("logged_out" to true)
    }
    get("profiles") { c -> json("profiles" to c.db.profilesOf(c.me.id)) }
    get("users/me") { c -> c.me.toJson().merge(json("created_at" to c.me.createdAt, "profiles" to c.db.profilesOf(c.me.id))) }
    post("users/profile") { c ->
        val profile = c.db.primary(c.me).merge(c.body, "id", "profile_type", "created_at")
        profile.addProperty("updated_at", iso())
        json("profile_id" to profile.str("id"), "profile" to profile)
    }
    post("users/profile/photo") { c ->
        val part = c.parts()["file"] ?: throw HttpError(400, "VALIDATION_ERROR", "file is required")
        val url = c.serve(Blob(part.bytes, part.type ?: "image/jpeg"))
        val profile = c.db.primary(c.me).merge(json("profile_photo_url" to url, "updated_at" to iso()))
        json("profile_id" to profile.str("id"), "profile" to profile, "profile_photo_url" to url)
    }
    get("files/{token}", auth = false) { c ->
        c.db.files[c.p("token")]?.takeIf { it.expiresAtMs > System.currentTimeMillis() }
            ?: throw HttpError(404, "NOT_FOUND", "No such file, or its link has expired")
    }
    post("users/me/push-token") { c ->
        val token = c.need(c.body, "token")
        val tokens = c.db.rows("push-tokens")
        tokens.removeIf { it.str("token") == token }
        val row = json("id" to newId(), "_user" to c.me.id, "created_at" to iso()).merge(c.body)
        tokens += row
        json("id" to row.str("id"), "registered" to true)
    }
    route("DELETE", "users/me/push-token") { c ->
        val tokens = c.db.rows("push-tokens")
        val before = tokens.size
        // The app names its installation by the device_id it registered with.
        tokens.removeIf { row ->
            row.str("_user") == c.me.id &&
                (c.body.str("token")?.equals(row.str("token")) == true || c.body.str("installation_id")?.equals(row.str("device_id")) == true)
        }
        json("deactivated_count" to before - tokens.size)
    }
    get("profiles/{profileId}/settings/alerts") { c ->
        c.db.profiles.getValue(c.viewable(c.p("profileId"))).obj("_alerts") ?: JsonObject()
    }
    put("profiles/{profileId}/settings/alerts") { c ->
        val profile = c.db.profiles.getValue(c.own(c.p("profileId")))
        (profile.obj("_alerts") ?: JsonObject().also { profile.add("_alerts", it) }).merge(c.body)
    }
}

private fun Call.phone(): Pair<String, String> = need(body, "phone_country_code") to need(body, "phone_number")

private fun User.toJson() = json("id" to id, "phone_country_code" to countryCode, "phone_number" to phone)

internal fun Db.userBy(countryCode: String, phone: String) = users.firstOrNull { it.countryCode == countryCode && it.phone == phone }

/** A new user with the one profile (their own) that the app reads as primary. */
private fun Db.newUser(countryCode: String, phone: String): User {
    val now = iso()
    val user = User(newId(), countryCode, phone, now)
    users += user
    val id = newId()
    profiles[id] = json("id" to id, "profile_type" to "SELF", "created_at" to now, "updated_at" to now, "_user" to user.id)
    return user
}

private fun Db.tokens(user: User): JsonObject {
    val access = "at-" + newId()
    val refreshToken = "rt-" + newId()
    this.access[access] = Access(user.id, System.currentTimeMillis() + ACCESS_TTL_SECONDS * 1000L)
    refresh[refreshToken] = user.id
    return json("access_token" to access, "refresh_token" to refreshToken, "expires_in" to ACCESS_TTL_SECONDS, "token_type" to "Bearer")
}

internal fun Db.profilesOf(userId: String) = profiles.values.filter { it.str("_user") == userId }.sortedBy { it.str("created_at") }

internal fun Db.primary(user: User): JsonObject = profilesOf(user.id).first()

internal fun Db.nameOf(userId: String): String? = profilesOf(userId).firstOrNull()?.str("full_name")

/** Keeps [blob] and gives the URL that serves it. */
internal fun Call.serve(blob: Blob): String = newId().let { token -> db.files[token] = blob; "${stub.baseUrl}files/$token" }
