/*
 * Sends the user's health entries (body measures, diet, exercise, insulin, wellness check-ins,
 * medications, intakes and steps) to the backend for the signed-in user's primary profile, and
 * reads them back. Each public suspend method resolves the profile id through requireProfileId,
 * builds a request object, formats times as UTC strings with the companion helpers, clamps numeric
 * fields into fixed ranges, and passes the request to the current HealthApiService. List methods
 * return the response's records, and some re-sort them in descending order of their timestamp.
 * Medication methods combine in markMedicationSlotAsTaken, which lists today's UTC intakes,
 * generates missing ones and marks the slot. One shared instance is built from the application
 * context through get.
 */
package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.MedicationIntakeSupport
import com.zenladex.ddot.api.models.*
import com.zenladex.ddot.api.services.HealthApiService
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The constructor is private, so instances come only from the companion's get, which keeps one per
 * process.
 */
class HealthRepository private constructor(context: Context) {
    /**
     * The application context is kept instead of the one passed in, so the static singleton does
     * not hold on to an activity.
     */
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)
    /**
     * This is a getter, not a cached field: each access reads ApiClient.healthService again, so a
     * replaced client is picked up by the next call.
     */
    private val healthService: HealthApiService
        get() = ApiClient.healthService
    /**
     * This one Gson instance is used only by decodeWellnessRecords to map raw JSON list responses.
     */
    private val gson = Gson()

    /**
     * Height and weight are sent as given, with no range clamping, unlike the wellness requests;
     * recordedAt keeps milliseconds through isoDateTime.
     */
    suspend fun createBmi(heightCm: Double, weightKg: Double, recordedAt: Date): BmiRecord {
        val payload = BmiCreateRequest(
            profileId = requireProfileId(),
            heightCm = heightCm,
            weightKg = weightKg,
            source = "MANUAL",
            recordedAt = isoDateTime(recordedAt)
        )
        return healthService.createBmi(payload)
    }

    suspend fun createBp(systolic: Int, diastolic: Int, pulse: Int, recordedAt: Date): BpRecord {
        val payload = BpCreateRequest(
            profileId = requireProfileId(),
            systolicMmhg = systolic,
            diastolicMmhg = diastolic,
            pulseRate = pulse,
            source = "MANUAL",
            recordedAt = isoDateTime(recordedAt)
        )
        return healthService.createBp(payload)
    }

    /**
     * Both range ends drop the millisecond part, and limit is passed through without clamping,
     * unlike the diet-range and exercise lists, which clamp it to 1..100.
     */
    suspend fun getBmiRecords(from: Date, to: Date, limit: Int = 50): List<BmiRecord> {
        return healthService.listBmi(
            profileId = requireProfileId(),
            from = isoDateTimeNoFraction(from),
            to = isoDateTimeNoFraction(to),
            limit = limit
        ).records
    }

    suspend fun getBpRecords(from: Date, to: Date, limit: Int = 50): List<BpRecord> {
        return healthService.listBp(
            profileId = requireProfileId(),
            from = isoDateTimeNoFraction(from),
            to = isoDateTimeNoFraction(to),
            limit = limit
        ).records
    }

    /**
     * mealType is uppercased with Locale.US, so "lunch" becomes "LUNCH" whatever the device
     * locale. Notes that are blank become null but are not trimmed, so " rice " is sent with its
     * spaces.
     */
    suspend fun createDiet(
        mealType: String,
        items: List<DietLogItemRequest>,
        notes: String?,
        recordedAt: Date
    ): DietLogRecord {
        val payload = DietLogCreateRequest(
            profileId = requireProfileId(),
            mealType = mealType.uppercase(Locale.US),
            items = items,
            notes = notes?.ifBlank { null },
            source = "MANUAL",
            recordedAt = isoDateTime(recordedAt)
        )
        return healthService.createDietLog(payload)
    }

    /**
     * No profile id is sent on update; the log is addressed only by logId, and every field,
     * including recordedAt, is replaced by the new values.
     */
    suspend fun updateDiet(
        logId: String,
        mealType: String,
        items: List<DietLogItemRequest>,
        notes: String?,
        recordedAt: Date
    ): DietLogRecord {
        return healthService.updateDietLog(
            id = logId,
            request = DietLogUpdateRequest(
                mealType = mealType.uppercase(Locale.US),
                items = items,
                notes = notes?.ifBlank { null },
                recordedAt = isoDateTime(recordedAt)
            )
        )
    }

    /**
     * The single day is formatted in UTC, so a Date late in the evening in a zone west of UTC is
     * asked for as the next UTC day.
     */
    suspend fun getDietLogs(date: Date, limit: Int = 50): List<DietLogRecord> {
        return healthService.listDietLogs(
            profileId = requireProfileId(),
            date = isoDate(date),
            limit = limit
        ).records
    }

    /**
     * limit is clamped, so 500 becomes 100 and 0 becomes 1, before the request is made.
     */
    suspend fun getDietLogsInRange(from: Date, to: Date, limit: Int = 100): List<DietLogRecord> {
        return healthService.listDietLogsInRange(
            profileId = requireProfileId(),
            from = isoDateTimeNoFraction(from),
            to = isoDateTimeNoFraction(to),
            limit = limit.coerceIn(1, 100)
        ).records
    }

    /**
     * Unlike the other creates, this request carries no source field; loggedAt keeps milliseconds.
     */
    suspend fun createExercise(
        exerciseType: String,
        durationMinutes: Int,
        caloriesBurned: Int,
        howYouFelt: String,
        notes: String?,
        loggedAt: Date
    ): ExerciseLogRecord {
        val payload = ExerciseLogCreateRequest(
            profileId = requireProfileId(),
            loggedAt = isoDateTime(loggedAt),
            exerciseType = exerciseType,
            durationMinutes = durationMinutes,
            caloriesBurned = caloriesBurned,
            howYouFelt = howYouFelt,
            notes = notes?.ifBlank { null }
        )
        return healthService.createExerciseLog(payload)
    }

    /**
     * The update request has no loggedAt, so the time of an existing exercise log cannot be
     * changed through this method.
     */
    suspend fun updateExercise(
        logId: String,
        exerciseType: String,
        durationMinutes: Int,
        caloriesBurned: Int,
        howYouFelt: String,
        notes: String?
    ): ExerciseLogRecord {
        return healthService.updateExerciseLog(
            id = logId,
            request = ExerciseLogUpdateRequest(
                exerciseType = exerciseType,
                durationMinutes = durationMinutes,
                caloriesBurned = caloriesBurned,
                howYouFelt = howYouFelt,
                notes = notes?.ifBlank { null }
            )
        )
    }

    suspend fun getExerciseLogs(from: Date, to: Date, limit: Int = 50): List<ExerciseLogRecord> {
        return healthService.listExerciseLogs(
            profileId = requireProfileId(),
            from = isoDateTimeNoFraction(from),
            to = isoDateTimeNoFraction(to),
            limit = limit.coerceIn(1, 100)
        ).records
    }

    /**
     * name and remarks are trimmed, and become null if nothing is left, so "  " is never sent as
     * text. injectedAt uses the no-fraction format, unlike the BMI and BP creates.
     */
    suspend fun createInsulinLog(
        name: String? = null,
        injectionType: String,
        doseUnits: Int,
        remarks: String?,
        injectedAt: Date
    ): InsulinLog {
        val payload = CreateInsulinLogRequest(
            profileId = requireProfileId(),
            name = name?.trim()?.takeIf { it.isNotBlank() },
            injectionType = injectionType,
            doseUnits = doseUnits,
            remarks = remarks?.trim()?.takeIf { it.isNotBlank() },
            source = "MANUAL",
            injectedAt = isoDateTimeNoFraction(injectedAt)
        )
        return healthService.createInsulinLog(payload)
    }

    /**
     * Records are re-sorted descending by injectedAt after the response is unwrapped, so callers
     * do not depend on the server's order.
     */
    suspend fun getInsulinLogs(from: Date, to: Date, limit: Int = 50): List<InsulinLog> {
        return healthService.listInsulinLogs(
            profileId = requireProfileId(),
            from = isoDateTimeNoFraction(from),
            to = isoDateTimeNoFraction(to),
            limit = limit
        ).records
            .sortedByDescending { it.injectedAt }
    }

    /**
     * Each argument left null is null in the payload, and name and remarks that are blank after
     * trimming are null as well. The whole request is therefore built from whatever the caller
     * supplies.
     */
    suspend fun updateInsulinLog(
        insulinLogId: String,
        name: String? = null,
        injectionType: String? = null,
        doseUnits: Int? = null,
        remarks: String? = null,
        injectedAt: Date? = null
    ): InsulinLog {
        val payload = UpdateInsulinLogRequest(
            name = name?.trim()?.takeIf { it.isNotBlank() },
            injectionType = injectionType,
            doseUnits = doseUnits,
            remarks = remarks?.trim()?.takeIf { it.isNotBlank() },
            injectedAt = injectedAt?.let { isoDateTimeNoFraction(it) }
        )
        return healthService.updateInsulinLog(insulinLogId, payload)
    }

    suspend fun deleteInsulinLog(insulinLogId: String): DeleteInsulinLogResponse {
        return healthService.deleteInsulinLog(insulinLogId)
    }

    /**
     * Create and update share stoolRequest, so both get the same trimming and the same clamping of
     * painLevel to 0..10.
     */
    suspend fun createStoolWellness(
        consistency: String,
        color: String,
        painLevel: Int,
        urgency: String,
        notes: String?,
        timezone: String?,
        recordedAt: Date
    ): WellnessRecord {
        return healthService.createStoolWellness(
            stoolRequest(
                profileId = requireProfileId(),
                consistency = consistency,
                color = color,
                painLevel = painLevel,
                urgency = urgency,
                notes = notes,
                timezone = timezone,
                recordedAt = recordedAt
            )
        )
    }

    /**
     * The update sends the full create-style request, profile id included, to the record addressed
     * by recordId.
     */
    suspend fun updateStoolWellness(
        recordId: String,
        consistency: String,
        color: String,
        painLevel: Int,
        urgency: String,
        notes: String?,
        timezone: String?,
        recordedAt: Date
    ): WellnessRecord {
        return healthService.updateStoolWellness(
            recordId,
            stoolRequest(
                profileId = requireProfileId(),
                consistency = consistency,
                color = color,
                painLevel = painLevel,
                urgency = urgency,
                notes = notes,
                timezone = timezone,
                recordedAt = recordedAt
            )
        )
    }

    /**
     * The service returns raw JSON here, which decodeWellnessRecords turns into records whether it
     * is an array or a wrapper object; the other wellness lists use the same path.
     */
    suspend fun listStoolWellness(limit: Int = 50): List<WellnessRecord> {
        val json = healthService.listStoolWellness(requireProfileId(), limit.coerceIn(1, 100))
        return decodeWellnessRecords(json)
    }

    /**
     * painLevel defaults to 0, which urineRequest turns into a false flag and a level of 0.
     */
    suspend fun createUrineWellness(
        color: String,
        smell: String,
        frequency: Int,
        urgency: String,
        recordedAt: Date,
        painLevel: Int = 0
    ): WellnessRecord {
        return healthService.createUrineWellness(
            urineRequest(
                profileId = requireProfileId(),
                color = color,
                smell = smell,
                frequency = frequency,
                urgency = urgency,
                recordedAt = recordedAt,
                painLevel = painLevel
            )
        )
    }

    suspend fun updateUrineWellness(
        recordId: String,
        color: String,
        smell: String,
        frequency: Int,
        urgency: String,
        recordedAt: Date,
        painLevel: Int = 0
    ): WellnessRecord {
        return healthService.updateUrineWellness(
            recordId,
            urineRequest(
                profileId = requireProfileId(),
                color = color,
                smell = smell,
                frequency = frequency,
                urgency = urgency,
                recordedAt = recordedAt,
                painLevel = painLevel
            )
        )
    }

    suspend fun listUrineWellness(limit: Int = 50): List<WellnessRecord> {
        val json = healthService.listUrineWellness(requireProfileId(), limit.coerceIn(1, 100))
        return decodeWellnessRecords(json)
    }

    /**
     * Stress and energy are clamped to 1..10, so 0 is sent as 1 and 12 as 10; mood and cravings
     * are sent as given. Mood has only create and list methods.
     */
    suspend fun createMoodWellness(
        mood: String,
        stressLevel: Int,
        energyLevel: Int,
        cravings: String,
        recordedAt: Date
    ): WellnessRecord {
        return healthService.createMoodWellness(
            MoodWellnessCreateRequest(
                profileId = requireProfileId(),
                recordedAt = isoDateTimeNoFraction(recordedAt),
                mood = mood,
                stressLevel = stressLevel.coerceIn(1, 10),
                energyLevel = energyLevel.coerceIn(1, 10),
                cravings = cravings,
                source = "MANUAL"
            )
        )
    }

    suspend fun listMoodWellness(limit: Int = 50): List<WellnessRecord> {
        val json = healthService.listMoodWellness(requireProfileId(), limit.coerceIn(1, 100))
        return decodeWellnessRecords(json)
    }

    /**
     * Create and update share sleepRequest; the three times are formatted separately, and none is
     * checked against the others, so a wakeTime before sleepTime is sent as given.
     */
    suspend fun createSleepWellness(
        recordedAt: Date,
        sleepTime: Date,
        wakeTime: Date,
        sleepQuality: Int,
        nightAwakenings: Int
    ): WellnessRecord {
        return healthService.createSleepWellness(
            sleepRequest(
                profileId = requireProfileId(),
                recordedAt = recordedAt,
                sleepTime = sleepTime,
                wakeTime = wakeTime,
                sleepQuality = sleepQuality,
                nightAwakenings = nightAwakenings
            )
        )
    }

    suspend fun updateSleepWellness(
        recordId: String,
        recordedAt: Date,
        sleepTime: Date,
        wakeTime: Date,
        sleepQuality: Int,
        nightAwakenings: Int
    ): WellnessRecord {
        return healthService.updateSleepWellness(
            recordId,
            sleepRequest(
                profileId = requireProfileId(),
                recordedAt = recordedAt,
                sleepTime = sleepTime,
                wakeTime = wakeTime,
                sleepQuality = sleepQuality,
                nightAwakenings = nightAwakenings
            )
        )
    }

    /**
     * Quality is clamped to 1..10 and awakenings to 0..20, so 25 awakenings are sent as 20. All
     * three times drop milliseconds.
     */
    private fun sleepRequest(
        profileId: String,
        recordedAt: Date,
        sleepTime: Date,
        wakeTime: Date,
        sleepQuality: Int,
        nightAwakenings: Int
    ): SleepWellnessCreateRequest {
        return SleepWellnessCreateRequest(
            profileId = profileId,
            recordedAt = isoDateTimeNoFraction(recordedAt),
            sleepTime = isoDateTimeNoFraction(sleepTime),
            wakeTime = isoDateTimeNoFraction(wakeTime),
            sleepQuality = sleepQuality.coerceIn(1, 10),
            nightAwakenings = nightAwakenings.coerceIn(0, 20),
            source = "MANUAL"
        )
    }

    suspend fun listSleepWellness(limit: Int = 50): List<WellnessRecord> {
        val json = healthService.listSleepWellness(requireProfileId(), limit.coerceIn(1, 100))
        return decodeWellnessRecords(json)
    }

    /**
     * Severity is clamped to 0..10, so 0 is allowed here, unlike stress or sleep quality, whose
     * floor is 1.
     */
    suspend fun createSymptomsWellness(
        headache: Boolean,
        fatigue: Boolean,
        symptomSeverity: Int,
        recordedAt: Date
    ): WellnessRecord {
        return healthService.createSymptomsWellness(
            SymptomsWellnessCreateRequest(
                profileId = requireProfileId(),
                recordedAt = isoDateTimeNoFraction(recordedAt),
                headache = headache,
                fatigue = fatigue,
                symptomSeverity = symptomSeverity.coerceIn(0, 10),
                source = "MANUAL"
            )
        )
    }

    suspend fun listSymptomsWellness(limit: Int = 50): List<WellnessRecord> {
        val json = healthService.listSymptomsWellness(requireProfileId(), limit.coerceIn(1, 100))
        return decodeWellnessRecords(json)
    }

    /**
     * The flow string is sent unchanged; only painLevel is clamped, to 0..10.
     */
    suspend fun createMenstrualWellness(
        periodStarted: Boolean,
        flow: String,
        painLevel: Int,
        recordedAt: Date
    ): WellnessRecord {
        return healthService.createMenstrualWellness(
            MenstrualWellnessCreateRequest(
                profileId = requireProfileId(),
                recordedAt = isoDateTimeNoFraction(recordedAt),
                periodStarted = periodStarted,
                flow = flow,
                painLevel = painLevel.coerceIn(0, 10),
                source = "MANUAL"
            )
        )
    }

    suspend fun listMenstrualWellness(limit: Int = 50): List<WellnessRecord> {
        val json = healthService.listMenstrualWellness(requireProfileId(), limit.coerceIn(1, 100))
        return decodeWellnessRecords(json)
    }

    /**
     * Create and update share recoveryRequest, so both clamp the same way.
     */
    suspend fun createRecoveryWellness(
        workHours: Int,
        sittingHours: Int,
        mentalExhaustion: Int,
        waterIntakeLiters: Double,
        recordedAt: Date
    ): WellnessRecord {
        return healthService.createRecoveryWellness(
            recoveryRequest(
                profileId = requireProfileId(),
                workHours = workHours,
                sittingHours = sittingHours,
                mentalExhaustion = mentalExhaustion,
                waterIntakeLiters = waterIntakeLiters,
                recordedAt = recordedAt
            )
        )
    }

    suspend fun updateRecoveryWellness(
        recordId: String,
        workHours: Int,
        sittingHours: Int,
        mentalExhaustion: Int,
        waterIntakeLiters: Double,
        recordedAt: Date
    ): WellnessRecord {
        return healthService.updateRecoveryWellness(
            recordId,
            recoveryRequest(
                profileId = requireProfileId(),
                workHours = workHours,
                sittingHours = sittingHours,
                mentalExhaustion = mentalExhaustion,
                waterIntakeLiters = waterIntakeLiters,
                recordedAt = recordedAt
            )
        )
    }

    /**
     * Hours are clamped to 0..24 and exhaustion to 1..10. Water is clamped to 0.0..8.0, so 9.5
     * liters is sent as 8.0 and a negative value as 0.0.
     */
    private fun recoveryRequest(
        profileId: String,
        workHours: Int,
        sittingHours: Int,
        mentalExhaustion: Int,
        waterIntakeLiters: Double,
        recordedAt: Date
    ): RecoveryWellnessCreateRequest {
        return RecoveryWellnessCreateRequest(
            profileId = profileId,
            recordedAt = isoDateTimeNoFraction(recordedAt),
            workHours = workHours.coerceIn(0, 24),
            sittingHours = sittingHours.coerceIn(0, 24),
            mentalExhaustion = mentalExhaustion.coerceIn(1, 10),
            waterIntakeLiters = waterIntakeLiters.coerceIn(0.0, 8.0),
            source = "MANUAL"
        )
    }

    suspend fun listRecoveryWellness(limit: Int = 50): List<WellnessRecord> {
        val json = healthService.listRecoveryWellness(requireProfileId(), limit.coerceIn(1, 100))
        return decodeWellnessRecords(json)
    }

    // The list endpoints answer either with a bare array or with a wrapper object.
    private fun decodeWellnessRecords(payload: JsonElement): List<WellnessRecord> {
        // A bare array needs a TypeToken so Gson keeps the element type of the generic list; the
        // wrapper object is decoded as WellnessListResponse, and its records field is used.
        val list = if (payload.isJsonArray) {
            gson.fromJson<List<WellnessRecord>>(
                payload,
                object : TypeToken<List<WellnessRecord>>() {}.type
            )
        } else {
            gson.fromJson(payload, WellnessListResponse::class.java).records
        }
        // Every wellness list is returned in descending order of recordedAt, whichever shape the
        // server sent.
        return list.sortedByDescending { it.recordedAt }
    }

    /**
     * timezone and notes are trimmed and become null when blank; consistency, color and urgency
     * are sent as given.
     */
    private fun stoolRequest(
        profileId: String,
        consistency: String,
        color: String,
        painLevel: Int,
        urgency: String,
        notes: String?,
        timezone: String?,
        recordedAt: Date
    ): StoolWellnessCreateRequest {
        return StoolWellnessCreateRequest(
            profileId = profileId,
            recordedAt = isoDateTimeNoFraction(recordedAt),
            source = "MANUAL",
            timezone = timezone?.trim()?.takeIf { it.isNotBlank() },
            consistency = consistency,
            color = color,
            painLevel = painLevel.coerceIn(0, 10),
            urgency = urgency,
            notes = notes?.trim()?.takeIf { it.isNotBlank() }
        )
    }

    private fun urineRequest(
        profileId: String,
        color: String,
        smell: String,
        frequency: Int,
        urgency: String?,
        recordedAt: Date,
        painLevel: Int
    ): UrineWellnessCreateRequest {
        // The arguments are positional, so their order must match the constructor of
        // UrineWellnessCreateRequest. Frequency is clamped to 1..40 (0 becomes 1). The boolean is
        // painLevel > 0, so 0 gives false and 3 gives true, while the level itself is clamped to
        // 0..10.
        return UrineWellnessCreateRequest(
            profileId,
            isoDateTimeNoFraction(recordedAt),
            color,
            smell,
            frequency.coerceIn(1, 40),
            "MANUAL",
            urgency?.trim()?.takeIf { it.isNotBlank() },
            painLevel > 0,
            painLevel.coerceIn(0, 10)
        )
    }

    /**
     * prescribedBy is sent as given, while blank endDate, doctorName and notes become null.
     */
    suspend fun createMedication(
        name: String,
        form: String,
        strength: String,
        dosage: String,
        frequency: MedicationFrequencyDto,
        startDate: String,
        endDate: String?,
        prescribedBy: String?,
        doctorName: String?,
        notes: String?
    ): MedicationDto {
        val payload = CreateMedicationRequest(
            profileId = requireProfileId(),
            name = name,
            form = form,
            strength = strength,
            dosage = dosage,
            frequency = frequency,
            startDate = startDate,
            endDate = endDate?.ifBlank { null },
            prescribedBy = prescribedBy,
            doctorName = doctorName?.ifBlank { null },
            notes = notes?.ifBlank { null }
        )
        // The create call must succeed first, because its id is needed to generate intakes.
        val created = healthService.createMedication(payload)
        // Generation of the first 7 days of intakes is wrapped in runCatching, so a failure here
        // is dropped and the created medication is still returned; markMedicationSlotAsTaken
        // generates intakes again when it finds none for a slot.
        runCatching { healthService.generateMedicationIntakes(created.id, GenerateIntakesRequest(days = 7)) }
        return created
    }

    /**
     * The default asks only for ACTIVE medications; passing null sends no status filter.
     */
    suspend fun listMedications(status: String? = "ACTIVE"): List<MedicationDto> {
        return healthService.listMedications(requireProfileId(), status).medications
    }

    /**
     * It first asks with no status filter. If that call throws for any reason, the ACTIVE-only
     * list is returned instead, and a failure of that second call reaches the caller.
     */
    suspend fun listAllMedications(): List<MedicationDto> {
        return runCatching { listMedications(status = null) }
            .getOrElse { listMedications("ACTIVE") }
    }

    /**
     * Unlike createMedication, prescribedBy cannot be null here, and status is sent with the other
     * fields in one request.
     */
    suspend fun updateMedication(
        medicationId: String,
        name: String,
        form: String,
        strength: String,
        dosage: String,
        frequency: MedicationFrequencyDto,
        startDate: String,
        endDate: String?,
        prescribedBy: String,
        doctorName: String?,
        notes: String?,
        status: String
    ): MedicationDto {
        return healthService.updateMedication(
            medicationId = medicationId,
            request = UpdateMedicationRequest(
                name = name,
                form = form,
                strength = strength,
                dosage = dosage,
                frequency = frequency,
                startDate = startDate,
                endDate = endDate?.ifBlank { null },
                prescribedBy = prescribedBy,
                doctorName = doctorName?.ifBlank { null },
                notes = notes?.ifBlank { null },
                status = status
            )
        )
    }

    /**
     * The end date is today's date in the device's default time zone, not UTC, so near midnight it
     * can differ from the UTC day that other methods use.
     */
    suspend fun stopMedication(medicationId: String): MedicationDto {
        val endDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }.format(Date())
        return healthService.updateMedicationStatus(
            medicationId,
            MedicationStatusUpdateRequest(status = "STOPPED", endDate = endDate)
        )
    }

    /**
     * fromIso and toIso are sent exactly as given, with no reformatting; limit is clamped to
     * 1..100.
     */
    suspend fun listIntakes(
        fromIso: String,
        toIso: String,
        status: String? = null,
        limit: Int = 100
    ): List<IntakeDto> {
        return healthService.listIntakes(
            profileId = requireProfileId(),
            from = fromIso,
            to = toIso,
            status = status,
            limit = limit.coerceIn(1, 100)
        ).intakesList()
    }

    /**
     * The range ends drop milliseconds, and the result goes through listIntakes with no status
     * filter.
     */
    suspend fun listIntakesInRange(from: Date, to: Date, limit: Int = 100): List<IntakeDto> =
        listIntakes(
            fromIso = isoDateTimeNoFraction(from),
            toIso = isoDateTimeNoFraction(to),
            limit = limit
        )

    /** Today's window in UTC. */
    suspend fun listTodayIntakesUtc(limit: Int = 100): List<IntakeDto> {
        // The window comes from MedicationIntakeSupport and is used as is; this class does not
        // compute it.
        val (fromIso, toIso) = MedicationIntakeSupport.utcDayRangeIsoStrings()
        return listIntakes(fromIso, toIso, status = null, limit = limit)
    }

    /**
     * Unlike the call in createMedication, this one is not wrapped, so a generation failure
     * reaches the caller.
     */
    suspend fun generateMedicationIntakes(medicationId: String, days: Int = 7) {
        healthService.generateMedicationIntakes(
            medicationId,
            GenerateIntakesRequest(days = days)
        )
    }

    suspend fun markIntake(medicationId: String, intakeId: String, status: String, takenAt: String? = null) {
        // The response is closed at once, because nothing in it is read; only the call's success
        // matters.
        healthService.markMedicationIntake(
            medicationId,
            MarkIntakeRequest(intakeId = intakeId, status = status, takenAt = takenAt)
        ).close()
    }

    /**
     * Marks today's intake for the given reminder slot as TAKEN. When no intake exists for the slot,
     * intakes are generated first and today's list is fetched again.
     */
    suspend fun markMedicationSlotAsTaken(
        medicationId: String,
        slotNormalizedHhMm: String,
        takenAt: Date = Date()
    ) {
        // Intakes are looked up in the UTC day window, so the slot is matched against today's UTC
        // rows.
        val todayUtc = listTodayIntakesUtc()
        val slot = MedicationIntakeSupport.resolveSlotIntake(todayUtc, medicationId, slotNormalizedHhMm)
        // An intake that is already taken is left alone, so calling this twice for one dose does
        // not mark it again.
        if (slot.isTaken) return

        var intakeId = slot.intakeId
        if (intakeId == null) {
            // Seven days are generated, the same as in createMedication, and today's list is then
            // fetched again so the new row can be found.
            generateMedicationIntakes(medicationId, 7)
            val after = listTodayIntakesUtc()
            intakeId = MedicationIntakeSupport.resolveSlotIntake(after, medicationId, slotNormalizedHhMm).intakeId
        }
        // The intake is still missing after generation, so the caller gets an exception instead of
        // a silent no-op.
        if (intakeId == null) {
            throw IllegalStateException("Could not create an intake row for this dose. Try again shortly.")
        }
        // takenAt is sent with milliseconds through isoDateTime, unlike the no-fraction range
        // strings used above.
        markIntake(medicationId, intakeId, "TAKEN", isoDateTime(takenAt))
    }

    /**
     * A single day is sent as a one-element bulk list. LocalDate.toString gives yyyy-MM-dd, and
     * the default date is today in the device's zone.
     */
    suspend fun syncSteps(steps: Int, date: LocalDate = LocalDate.now()): StepsBulkResponse {
        val payload = StepsBulkRequest(
            profileId = requireProfileId(),
            source = "ANDROID_HEALTH",
            days = listOf(StepsDayPayload(date = date.toString(), steps = steps))
        )
        return healthService.bulkSteps(payload)
    }

    /**
     * The range ends are UTC calendar days, so times inside a day are dropped; limit is passed
     * without clamping.
     */
    suspend fun getStepsRecords(from: Date, to: Date, limit: Int = 50): List<com.zenladex.ddot.api.models.StepsRecord> {
        return healthService.listSteps(
            requireProfileId(),
            isoDate(from),
            isoDate(to),
            "day",
            limit
        ).records
    }

    /**
     * Every profile-scoped call goes through here, so with no primary profile each of them throws
     * IllegalStateException before any request is made.
     */
    suspend fun requireProfileId(): String {
        return authRepository.getPrimaryProfileId() ?: throw IllegalStateException("Profile not found.")
    }

    companion object {
        @Volatile
        private var instance: HealthRepository? = null

        fun get(context: Context): HealthRepository {
            // Double-checked locking: the unlocked read avoids the lock once the instance exists,
            // and the second check inside synchronized stops two threads that both saw null from
            // building two instances.
            return instance ?: synchronized(this) {
                instance ?: HealthRepository(context).also { instance = it }
            }
        }

        /**
         * A new SimpleDateFormat is built on each call, so no formatter is shared between threads.
         * The zone is UTC, so the literal 'Z' is correct, and a fraction of 250 ms prints as .250.
         */
        private fun isoDateTime(date: Date): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return format.format(date)
        }

        /**
         * This gives only the UTC calendar day, so the time of day is dropped from the Date.
         */
        private fun isoDate(date: Date): String {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return format.format(date)
        }

        /**
         * This is the same UTC pattern without the millisecond field, so 250 ms past a second
         * prints as that whole second.
         */
        private fun isoDateTimeNoFraction(date: Date): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return format.format(date)
        }
    }
}
