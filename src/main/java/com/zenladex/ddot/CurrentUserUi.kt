/*
 * Turns the primary profile from AuthRepository into display values for Compose screens: a gender
 * label, an age, a headline, the user's name and a photo URL. Each composable seeds its own state
 * with a default and starts a LaunchedEffect that fetches the profile and replaces that state. If
 * the fetch fails, the default stays. formatGenderLabel and calculateAgeFromBirthDate do the text
 * and date work and return null on unusable input.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zenladex.ddot.api.AuthRepository
import java.util.Calendar
import java.util.Locale

/**
 * Known codes map to fixed labels. Any other non-blank value is lowercased with its first letter
 * capitalised, so "NONBINARY" becomes "Nonbinary". Locale.US keeps the case mapping independent of
 * the device locale.
 */
internal fun formatGenderLabel(rawGender: String?): String? {
    val normalized = rawGender?.trim().orEmpty()
    if (normalized.isBlank()) return null

    return when (normalized.uppercase(Locale.US)) {
        "M", "MALE" -> "Male"
        "F", "FEMALE" -> "Female"
        "OTHER" -> "Other"
        "PREFER_NOT_SAY" -> "Prefer not to say"
        else -> normalized
            .lowercase(Locale.US)
            .replaceFirstChar { it.titlecase(Locale.US) }
    }
}

@Composable
internal fun rememberProfileHeadline(): ProfileHeadlineUi {
    val context = LocalContext.current
    val repo = remember(context) { AuthRepository.get(context) }
    val state = remember { androidx.compose.runtime.mutableStateOf(ProfileHeadlineUi()) }

    // The effect reruns only when a different repository is returned. A thrown fetch becomes a
    // null profile instead of escaping the effect.
    LaunchedEffect(repo) {
        val profile = runCatching { repo.getPrimaryProfile() }.getOrNull()
        val rawGender = profile?.gender?.trim().orEmpty()
        val normalizedGender = when (rawGender.uppercase(Locale.US)) {
            "M", "MALE" -> "MALE"
            "F", "FEMALE" -> "FEMALE"
            "OTHER" -> "OTHER"
            "PREFER_NOT_SAY" -> "PREFER_NOT_SAY"
            else -> rawGender.takeIf { it.isNotBlank() }
        }
        val genderLabel = formatGenderLabel(rawGender).orEmpty()
        val age = profile?.dateOfBirth?.let { calculateAgeFromBirthDate(it) }
        // A label of "Female" and an age of 30 give "Female, 30 years old". With neither, the
        // headline is an empty string.
        val headline = when {
            genderLabel.isNotBlank() && age != null -> "$genderLabel, $age years old"
            genderLabel.isNotBlank() -> genderLabel
            age != null -> "$age years old"
            else -> ""
        }
        // Checks both the raw code and the formatted label, so "f" and "FEMALE" in any case count.
        val isFemale = rawGender.equals("F", ignoreCase = true) ||
            rawGender.equals("FEMALE", ignoreCase = true) ||
            genderLabel.equals("Female", ignoreCase = true)
        state.value = ProfileHeadlineUi(
            headline,
            genderLabel.takeIf { it.isNotBlank() },
            normalizedGender,
            age,
            isFemale
        )
    }

    return state.value
}

/**
 * Only the first ten characters are read, as year-month-day, so a full timestamp is cut to its
 * date. A malformed or non-numeric part throws inside runCatching and yields null.
 */
internal fun calculateAgeFromBirthDate(dateOfBirth: String): Int? {
    return runCatching {
        val parts = dateOfBirth.take(10).split("-")
        require(parts.size == 3)

        val calendar = Calendar.getInstance().apply {
            set(Calendar.YEAR, parts[0].toInt())
            set(Calendar.MONTH, parts[1].toInt() - 1)
            set(Calendar.DAY_OF_MONTH, parts[2].toInt())
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val birthMillis = calendar.timeInMillis
        val ageMillis = System.currentTimeMillis() - birthMillis
        // A birth date in the future gives null instead of a negative age.
        if (ageMillis < 0) return@runCatching null
        // Whole calendar years, less one if this year's birthday has not yet come
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)
        val beforeBirthday = today.get(Calendar.MONTH) < calendar.get(Calendar.MONTH) ||
            (today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH))
        if (beforeBirthday) age -= 1
        age
    }.getOrNull()
}

@Composable
internal fun rememberCurrentUserName(initialName: String = "Profile"): String {
    val context = LocalContext.current
    val repo = remember(context) { AuthRepository.get(context) }
    // This state has no key, so it keeps initialName until a non-blank fullName arrives. A blank
    // or missing name never overwrites it.
    val userName = remember { androidx.compose.runtime.mutableStateOf(initialName) }
    LaunchedEffect(repo) {
        val profile = runCatching { repo.getPrimaryProfile() }.getOrNull()
        val resolvedName = profile?.fullName?.trim().orEmpty()
        if (resolvedName.isNotBlank()) {
            userName.value = resolvedName
        }
    }
    return userName.value
}

@Composable
internal fun rememberCurrentUserPhotoUrl(): String? {
    val context = LocalContext.current
    val repo = remember(context) { AuthRepository.get(context) }
    // Null until the repository's flow emits.
    val photoUrl = repo.currentUserPhotoUrl.collectAsState(initial = null).value

    LaunchedEffect(repo) {
        // The result is not used here, and any failure is swallowed by runCatching.
        runCatching { repo.getPrimaryProfile() }
    }

    return photoUrl
}
