/*
 * Caches glucose readings per profile in one SQLite table, collapsing repeats through a key built
 * from profile, device, minute and value. Callers take the shared instance from get, write batches
 * with upsertReadings and read with queryDay, queryRange or newestMillisForRange. Each write batch
 * runs in one transaction and then signals the updates flow, so observers can re-query. All
 * readers filter by profile, an optional device and an inclusive millisecond window over
 * recorded_at_ms. That column is derived on write from the parsed timestamp, so readings whose
 * time cannot be parsed never enter the table.
 */
package com.zenladex.ddot.api.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.zenladex.ddot.AppDateTime
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.models.GlucoseReading

import java.util.Locale

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Local SQLite cache of glucose readings.
 *
 * - Every reading is normalized into a row with a stable primary key.
 * - Duplicate points are merged with UPSERT, never re-inserted.
 */
class GlucoseReadingsSqlCache private constructor(context: Context) {
    /**
     * recordedAt keeps the API string exactly as received, while recordedAtMs is the parsed epoch
     * value that every filter and ordering uses.
     */
    data class CachedReadingRow(
        val key: String,
        val deviceId: String,
        val recordedAt: String,
        val glucoseMgdl: Int,
        val recordedAtMs: Long,
    )

    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)
    private val helper = DbHelper(appContext)
    /**
     * The extra buffer lets tryEmit return without suspending while collectors lag; when the
     * buffer is full the signal is dropped rather than awaited.
     */
    private val _updates = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
    val updates: SharedFlow<Unit> = _updates

    suspend fun requireProfileId(): String {
        // Throws IllegalStateException when the auth repository has no primary profile id.
        return authRepository.getPrimaryProfileId() ?: throw IllegalStateException("Profile not found.")
    }

    fun upsertReadings(profileId: String, readings: List<GlucoseReading>) {
        // An empty batch opens no transaction and emits no update signal.
        if (readings.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            for (r in readings) {
                // A reading whose timestamp fails to parse is skipped without aborting the rest of
                // the batch.
                val utc = AppDateTime.parseApiUtc(r.recordedAt) ?: continue
                val ms = utc.time
                // Integer division groups times by minute, for example 1,700,000,040,000 through
                // 1,700,000,099,999 all give bucket 28,333,334. Two readings from the same device
                // with the same value in that window therefore share a key.
                val minuteBucket = ms / 60000L
                val key = stableKey(profileId = profileId, deviceId = r.deviceId, minuteBucket = minuteBucket, glucoseMgdl = r.glucoseMgdl)
                val cv = ContentValues().apply {
                    put("k", key)
                    put("profile_id", profileId)
                    put("device_id", r.deviceId)
                    put("recorded_at", r.recordedAt)
                    put("recorded_at_ms", ms)
                    put("minute_bucket", minuteBucket)
                    put("glucose_mgdl", r.glucoseMgdl)
                }
                // REPLACE deletes the existing row with the same k and inserts this one, so the
                // newest batch's recorded_at and recorded_at_ms win.
                db.insertWithOnConflict("glucose_readings", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Rows commit together; an exception in the loop rolls everything back and propagates
            // before the update signal.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Emitted only after commit, so a collector that re-queries sees the new rows; this also
        // fires when every reading was skipped.
        _updates.tryEmit(Unit)
    }

    /**
     * Same filter as queryRange but always ordered newest first.
     */
    fun queryDay(profileId: String, deviceId: String?, fromMillisInclusive: Long, toMillisInclusive: Long, limit: Int, offset: Int): List<CachedReadingRow> {
        val db = helper.readableDatabase
        val where = StringBuilder("profile_id=?")
        val args = ArrayList<String>(6)
        args.add(profileId)
        // A null or blank deviceId matches readings from all devices.
        if (!deviceId.isNullOrBlank()) {
            where.append(" AND device_id=?")
            args.add(deviceId)
        }
        where.append(" AND recorded_at_ms>=? AND recorded_at_ms<=?")
        // Both bounds are inclusive and bound as strings; SQLite compares them numerically because
        // recorded_at_ms has INTEGER affinity.
        args.add(fromMillisInclusive.toString())
        args.add(toMillisInclusive.toString())

        val out = ArrayList<CachedReadingRow>()
        // The limit text becomes, for example, "50 OFFSET 100", which returns the 101st through
        // 150th matching rows in the chosen order. The column array order must match the getter
        // indexes below.
        db.query(
            "glucose_readings",
            arrayOf("k", "device_id", "recorded_at", "glucose_mgdl", "recorded_at_ms"),
            where.toString(),
            args.toTypedArray(),
            null,
            null,
            "recorded_at_ms DESC",
            "$limit OFFSET $offset",
        ).use { c: Cursor ->
            while (c.moveToNext()) {
                out.add(
                    CachedReadingRow(
                        key = c.getString(0),
                        deviceId = c.getString(1),
                        recordedAt = c.getString(2),
                        glucoseMgdl = c.getInt(3),
                        recordedAtMs = c.getLong(4),
                    )
                )
            }
        }
        return out
    }

    fun queryRange(
        profileId: String,
        deviceId: String?,
        fromMillisInclusive: Long,
        toMillisInclusive: Long,
        limit: Int,
        offset: Int,
        ascending: Boolean = true,
    ): List<CachedReadingRow> {
        val db = helper.readableDatabase
        val where = StringBuilder("profile_id=?")
        val args = ArrayList<String>(6)
        args.add(profileId)
        if (!deviceId.isNullOrBlank()) {
            where.append(" AND device_id=?")
            args.add(deviceId)
        }
        where.append(" AND recorded_at_ms>=? AND recorded_at_ms<=?")
        args.add(fromMillisInclusive.toString())
        args.add(toMillisInclusive.toString())

        val out = ArrayList<CachedReadingRow>()
        // Defaults to oldest first, the reverse of queryDay.
        val order = if (ascending) "recorded_at_ms ASC" else "recorded_at_ms DESC"
        db.query(
            "glucose_readings",
            arrayOf("k", "device_id", "recorded_at", "glucose_mgdl", "recorded_at_ms"),
            where.toString(),
            args.toTypedArray(),
            null,
            null,
            order,
            "$limit OFFSET $offset",
        ).use { c: Cursor ->
            while (c.moveToNext()) {
                out.add(
                    CachedReadingRow(
                        key = c.getString(0),
                        deviceId = c.getString(1),
                        recordedAt = c.getString(2),
                        glucoseMgdl = c.getInt(3),
                        recordedAtMs = c.getLong(4),
                    )
                )
            }
        }
        return out
    }

    fun newestMillisForRange(profileId: String, deviceId: String?, fromMillisInclusive: Long, toMillisInclusive: Long): Long? {
        val db = helper.readableDatabase
        val where = StringBuilder("profile_id=?")
        val args = ArrayList<String>(4)
        args.add(profileId)
        if (!deviceId.isNullOrBlank()) {
            where.append(" AND device_id=?")
            args.add(deviceId)
        }
        where.append(" AND recorded_at_ms>=? AND recorded_at_ms<=?")
        args.add(fromMillisInclusive.toString())
        args.add(toMillisInclusive.toString())

        // The MAX aggregate always yields one row, which holds NULL when nothing matches, so an
        // empty window returns null.
        return db.query(
            "glucose_readings",
            arrayOf("MAX(recorded_at_ms)"),
            where.toString(),
            args.toTypedArray(),
            null,
            null,
            null,
            "1",
        ).use { c ->
            if (!c.moveToFirst()) return@use null
            if (c.isNull(0)) return@use null
            c.getLong(0)
        }
    }

    /**
     * The first version of ddot_cache.db; bumping the version number triggers onUpgrade.
     */
    private class DbHelper(context: Context) : SQLiteOpenHelper(context, "ddot_cache.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS glucose_readings(\n" +
                    "                    k TEXT PRIMARY KEY,\n" +
                    "                    profile_id TEXT NOT NULL,\n" +
                    "                    device_id TEXT NOT NULL,\n" +
                    "                    recorded_at TEXT NOT NULL,\n" +
                    "                    recorded_at_ms INTEGER NOT NULL,\n" +
                    "                    minute_bucket INTEGER NOT NULL,\n" +
                    "                    glucose_mgdl INTEGER NOT NULL\n" +
                    "                )"
            )
            // This index serves queries filtered by device; the next one serves queries across all
            // devices of a profile.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_glucose_readings_q ON glucose_readings(profile_id, device_id, recorded_at_ms)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_glucose_readings_day ON glucose_readings(profile_id, recorded_at_ms)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // An upgrade discards every cached row and recreates the schema; the cache refills
            // only through later upserts.
            db.execSQL("DROP TABLE IF EXISTS glucose_readings")
            onCreate(db)
        }
    }

    companion object {
        @Volatile private var instance: GlucoseReadingsSqlCache? = null

        fun get(context: Context): GlucoseReadingsSqlCache {
            // Double-checked locking on the volatile field creates one instance per process, built
            // from the first caller's application context.
            return instance ?: synchronized(this) {
                instance ?: GlucoseReadingsSqlCache(context).also { instance = it }
            }
        }

        /**
         * Lowercasing with Locale.US makes ids that differ only in case share a key, for example
         * "abc|dev1|28333334|120". The device_id column still stores the original casing.
         */
        private fun stableKey(profileId: String, deviceId: String, minuteBucket: Long, glucoseMgdl: Int): String {
            val p = profileId.lowercase(Locale.US)
            val d = deviceId.lowercase(Locale.US)
            return "$p|$d|$minuteBucket|$glucoseMgdl"
        }
    }
}
