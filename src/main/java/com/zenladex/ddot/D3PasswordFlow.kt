/*
 * Turns the identifiers known for a session into an ordered list of store keys, then reads saved
 * passwords through D3PasswordStore and keeps the first valid one. Saving writes the same password
 * under every non-blank identifier, so any of those keys finds it on a later lookup. Packet
 * building is handed straight to D3ProtocolManager, and the log helper records only which key
 * matched, never the password.
 */
package com.zenladex.ddot

import android.util.Log

/**
 * Helpers for D3 passwords: candidate keys, local storage lookup, and packet building.
 */
class D3PasswordFlow(
    private val passwordStore: D3PasswordStore,
    private val protocolManager: D3ProtocolManager,
) {
    /**
     * Order sets priority: the session address is tried first and the stored device id last. Blank
     * strings are kept here, unlike in persistPasswordLocally.
     */
    fun candidatePasswordKeys(ctx: PasswordLookupContext): List<String> {
        val keys = mutableListOf<String>()
        ctx.sessionDeviceAddress?.let { keys.add(it) }
        ctx.currentSerialNumber?.let { keys.add(it) }
        ctx.sessionDeviceName?.let { keys.add(it) }
        ctx.storeBleIdentifier?.let { keys.add(it) }
        ctx.storeBestSerial?.let { keys.add(it) }
        ctx.storeDeviceId?.let { keys.add(it) }
        // distinct compares exact strings, but the store lowercases keys, so "AB" and "ab" both
        // stay here and read the same entry.
        return keys.distinct()
    }

    fun savedPasswordMatches(ctx: PasswordLookupContext): List<Pair<String, String>> {
        val seen = mutableListOf<Pair<String, String>>()
        for (key in candidatePasswordKeys(ctx)) {
            // Keys with no entry, or with a value the store cannot decode, are skipped.
            val pw = passwordStore.loadPassword(key) ?: continue
            // Rechecks the four-digit shape the store already enforces on decode.
            if (pw.length != 4 || !pw.all { it.isDigit() }) continue
            seen.add(key to pw)
        }
        // Keeps the first pair for each password: if the address and the serial both hold "1234",
        // only the address pair is kept.
        return seen.distinctBy { it.second }
    }

    fun findSavedPasswordWithKey(ctx: PasswordLookupContext): Pair<String, String>? {
        // Null when no key holds a valid password.
        return savedPasswordMatches(ctx).firstOrNull()
    }

    fun findSavedPassword(ctx: PasswordLookupContext): String? {
        return findSavedPasswordWithKey(ctx)?.second
    }

    /**
     * The write order differs from the lookup order, but every non-blank identifier receives the
     * same value, so the order does not change the result.
     */
    fun persistPasswordLocally(password: String, ctx: PasswordPersistenceContext) {
        ctx.deviceKey?.takeIf { it.isNotBlank() }?.let { passwordStore.savePassword(it, password) }
        ctx.storeDeviceId?.takeIf { it.isNotBlank() }?.let { passwordStore.savePassword(it, password) }
        ctx.sessionDeviceAddress?.takeIf { it.isNotBlank() }?.let { passwordStore.savePassword(it, password) }
        ctx.storeBleIdentifier?.takeIf { it.isNotBlank() }?.let { passwordStore.savePassword(it, password) }
        ctx.currentSerialNumber?.takeIf { it.isNotBlank() }?.let { passwordStore.savePassword(it, password) }
        ctx.sessionDeviceName?.takeIf { it.isNotBlank() }?.let { passwordStore.savePassword(it, password) }
    }

    /**
     * A null from the protocol manager is returned unchanged.
     */
    fun buildSetPasswordPacket(password: String, serialNumber: String): ByteArray? =
        protocolManager.buildSetPasswordCommand(password, serialNumber)

    fun buildVerifyPasswordPacket(password: String): ByteArray? =
        protocolManager.buildVerifyPasswordCommand(password)

    /**
     * With no match, the keys are recomputed from ctx so the log shows what was searched.
     */
    fun logFindSavedPassword(tag: String, ctx: PasswordLookupContext, match: Pair<String, String>?) {
        if (match != null) {
            Log.d(tag, "findSavedPassword matched key=${match.first}")
        } else {
            Log.d(
                tag,
                "findSavedPassword no match for keys=${candidatePasswordKeys(ctx).joinToString()}",
            )
        }
    }
}
