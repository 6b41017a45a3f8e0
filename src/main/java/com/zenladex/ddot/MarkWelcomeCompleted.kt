package com.zenladex.ddot

/** Saves and persists welcome flow completion. */
suspend fun markWelcomeCompleted(prefs: DdotPrefs) {
    // Only ever sets true; nothing here clears the flag.
    prefs.setHasCompletedWelcome(true)
}
