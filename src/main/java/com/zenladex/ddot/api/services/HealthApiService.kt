/*
 * Declares the Retrofit endpoints for health tracking: step counts, BMI and blood pressure
 * readings, diet, exercise and insulin logs, wellness entries, medications and intakes. Each
 * method is a suspend call on a path relative to the client's base URL, so the Retrofit instance
 * that builds this interface decides the host. Most list calls filter by profile_id and a from/to
 * window passed as plain strings. Where the caller omits a limit, the default shown is still sent
 * as a query value. Create calls return a typed record, while the wellness list calls hand back
 * raw JSON for the caller to read.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.BmiCreateRequest
import com.zenladex.ddot.api.models.BmiListResponse
import com.zenladex.ddot.api.models.BmiRecord
import com.zenladex.ddot.api.models.BpCreateRequest
import com.zenladex.ddot.api.models.BpListResponse
import com.zenladex.ddot.api.models.BpRecord
import com.zenladex.ddot.api.models.CreateInsulinLogRequest
import com.zenladex.ddot.api.models.CreateMedicationRequest
import com.zenladex.ddot.api.models.DeleteInsulinLogResponse
import com.zenladex.ddot.api.models.DietLogCreateRequest
import com.zenladex.ddot.api.models.DietLogListResponse
import com.zenladex.ddot.api.models.DietLogRecord
import com.zenladex.ddot.api.models.DietLogUpdateRequest
import com.zenladex.ddot.api.models.ExerciseLogCreateRequest
import com.zenladex.ddot.api.models.ExerciseLogListResponse
import com.zenladex.ddot.api.models.ExerciseLogRecord
import com.zenladex.ddot.api.models.ExerciseLogUpdateRequest
import com.zenladex.ddot.api.models.GenerateIntakesRequest
import com.zenladex.ddot.api.models.GenerateIntakesResponse
import com.zenladex.ddot.api.models.InsulinLog
import com.zenladex.ddot.api.models.InsulinLogListResponse
import com.zenladex.ddot.api.models.ListIntakesResponse
import com.zenladex.ddot.api.models.ListMedicationsResponse
import com.zenladex.ddot.api.models.MarkIntakeRequest
import com.zenladex.ddot.api.models.MedicationDto
import com.zenladex.ddot.api.models.MedicationStatusUpdateRequest
import com.zenladex.ddot.api.models.MenstrualWellnessCreateRequest
import com.zenladex.ddot.api.models.MoodWellnessCreateRequest
import com.zenladex.ddot.api.models.RecoveryWellnessCreateRequest
import com.zenladex.ddot.api.models.SleepWellnessCreateRequest
import com.zenladex.ddot.api.models.StepsBulkRequest
import com.zenladex.ddot.api.models.StepsBulkResponse
import com.zenladex.ddot.api.models.StepsListResponse
import com.zenladex.ddot.api.models.StoolWellnessCreateRequest
import com.zenladex.ddot.api.models.SymptomsWellnessCreateRequest
import com.zenladex.ddot.api.models.UpdateInsulinLogRequest
import com.zenladex.ddot.api.models.UpdateMedicationRequest
import com.zenladex.ddot.api.models.UrineWellnessCreateRequest
import com.zenladex.ddot.api.models.WellnessRecord
import com.google.gson.JsonElement
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime. A non-2xx reply makes a suspend call throw
 * HttpException instead of returning the declared model.
 */
interface HealthApiService {
    /**
     * Sends many step samples in one request body instead of one call per sample.
     */
    @POST("health/steps/bulk")
    suspend fun bulkSteps(@Body request: StepsBulkRequest): StepsBulkResponse

    /**
     * With no arguments for the optional values, group_by is sent as day and limit as 50. Changing
     * either default changes what every caller that omits them receives.
     */
    @GET("health/steps")
    suspend fun listSteps(
        @Query("profile_id") profileId: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("group_by") groupBy: String = "day",
        @Query("limit") limit: Int = 50,
    ): StepsListResponse

    /**
     * Returns the BMI record as the server stored it, not the request echoed back.
     */
    @POST("health/bmi")
    suspend fun createBmi(@Body request: BmiCreateRequest): BmiRecord

    /**
     * The from and to strings are passed through unchanged, so their date format must already
     * match what the server parses.
     */
    @GET("health/bmi")
    suspend fun listBmi(
        @Query("profile_id") profileId: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("limit") limit: Int = 50,
    ): BmiListResponse

    /**
     * Returns the stored blood pressure record for the submitted reading.
     */
    @POST("health/bp")
    suspend fun createBp(@Body request: BpCreateRequest): BpRecord

    /**
     * Same query shape as listBmi, with a default limit of 50.
     */
    @GET("health/bp")
    suspend fun listBp(
        @Query("profile_id") profileId: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("limit") limit: Int = 50,
    ): BpListResponse

    /**
     * Shares the logs/diet path with listDietLogsInRange. This variant filters by a single date
     * and sends no from or to.
     */
    @GET("logs/diet")
    suspend fun listDietLogs(
        @Query("profile_id") profileId: String,
        @Query("date") date: String,
        @Query("limit") limit: Int = 50,
    ): DietLogListResponse

    /**
     * Returns the created diet log record.
     */
    @POST("logs/diet")
    suspend fun createDietLog(@Body request: DietLogCreateRequest): DietLogRecord

    /**
     * The id is placed in the URL path and is URL-encoded by Retrofit. The reply is the record
     * after the update.
     */
    @PUT("logs/diet/{id}")
    suspend fun updateDietLog(
        @Path("id") id: String,
        @Body request: DietLogUpdateRequest,
    ): DietLogRecord

    /**
     * Uses the same endpoint as listDietLogs, but selects by a from/to window and asks for up to
     * 100 rows by default instead of 50.
     */
    @GET("logs/diet")
    suspend fun listDietLogsInRange(
        @Query("profile_id") profileId: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("limit") limit: Int = 100,
    ): DietLogListResponse

    /**
     * Exercise logs use a from/to window, unlike the single-date diet query.
     */
    @GET("logs/exercise")
    suspend fun listExerciseLogs(
        @Query("profile_id") profileId: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("limit") limit: Int = 50,
    ): ExerciseLogListResponse

    /**
     * Returns the created exercise log record.
     */
    @POST("logs/exercise")
    suspend fun createExerciseLog(@Body request: ExerciseLogCreateRequest): ExerciseLogRecord

    /**
     * Puts the exercise log id in the path and sends the update request as the body.
     */
    @PUT("logs/exercise/{id}")
    suspend fun updateExerciseLog(
        @Path("id") id: String,
        @Body request: ExerciseLogUpdateRequest,
    ): ExerciseLogRecord

    // Insulin Logs
    @POST("logs/insulin")
    suspend fun createInsulinLog(@Body request: CreateInsulinLogRequest): InsulinLog

    /**
     * Window and limit work as in the other log lists.
     */
    @GET("logs/insulin")
    suspend fun listInsulinLogs(
        @Query("profile_id") profileId: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("limit") limit: Int = 50,
    ): InsulinLogListResponse

    @PUT("logs/insulin/{insulinLogId}")
    suspend fun updateInsulinLog(
        @Path("insulinLogId") insulinLogId: String,
        @Body request: UpdateInsulinLogRequest,
    ): InsulinLog

    /**
     * Sends no body, and the reply is a DeleteInsulinLogResponse rather than the removed log.
     */
    @DELETE("logs/insulin/{insulinLogId}")
    suspend fun deleteInsulinLog(
        @Path("insulinLogId") insulinLogId: String,
    ): DeleteInsulinLogResponse

    /**
     * Create calls for wellness return a typed WellnessRecord, unlike the matching list calls.
     */
    @POST("wellness/menstrual")
    suspend fun createMenstrualWellness(
        @Body request: MenstrualWellnessCreateRequest,
    ): WellnessRecord

    /**
     * Returns a JsonElement tree, so the caller must read its structure itself. Wellness lists
     * take only a profile and a limit, with no date window.
     */
    @GET("wellness/menstrual")
    suspend fun listMenstrualWellness(
        @Query("profile_id") profileId: String,
        @Query("limit") limit: Int = 50,
    ): JsonElement

    /**
     * Symptoms, like menstrual and mood, have create and list methods only, with no update.
     */
    @POST("wellness/symptoms")
    suspend fun createSymptomsWellness(
        @Body request: SymptomsWellnessCreateRequest,
    ): WellnessRecord

    /**
     * Returns raw JSON like the other wellness lists.
     */
    @GET("wellness/symptoms")
    suspend fun listSymptomsWellness(
        @Query("profile_id") profileId: String,
        @Query("limit") limit: Int = 50,
    ): JsonElement

    /**
     * Returns the stored mood entry as a WellnessRecord.
     */
    @POST("wellness/mood")
    suspend fun createMoodWellness(
        @Body request: MoodWellnessCreateRequest,
    ): WellnessRecord

    /**
     * Returns raw JSON like the other wellness lists.
     */
    @GET("wellness/mood")
    suspend fun listMoodWellness(
        @Query("profile_id") profileId: String,
        @Query("limit") limit: Int = 50,
    ): JsonElement

    /**
     * The body type here is also the body type of updateSleepWellness.
     */
    @POST("wellness/sleep")
    suspend fun createSleepWellness(
        @Body request: SleepWellnessCreateRequest,
    ): WellnessRecord

    /**
     * Reuses SleepWellnessCreateRequest as the update body, so an update sends the same fields as
     * a create.
     */
    @PUT("wellness/sleep/{id}")
    suspend fun updateSleepWellness(
        @Path("id") id: String,
        @Body request: SleepWellnessCreateRequest,
    ): WellnessRecord

    /**
     * Returns raw JSON like the other wellness lists.
     */
    @GET("wellness/sleep")
    suspend fun listSleepWellness(
        @Query("profile_id") profileId: String,
        @Query("limit") limit: Int = 50,
    ): JsonElement

    /**
     * Returns the stored recovery entry.
     */
    @POST("wellness/recovery")
    suspend fun createRecoveryWellness(
        @Body request: RecoveryWellnessCreateRequest,
    ): WellnessRecord

    /**
     * The update body is the create request type, as for sleep.
     */
    @PUT("wellness/recovery/{id}")
    suspend fun updateRecoveryWellness(
        @Path("id") id: String,
        @Body request: RecoveryWellnessCreateRequest,
    ): WellnessRecord

    /**
     * Returns raw JSON like the other wellness lists.
     */
    @GET("wellness/recovery")
    suspend fun listRecoveryWellness(
        @Query("profile_id") profileId: String,
        @Query("limit") limit: Int = 50,
    ): JsonElement

    /**
     * Returns the stored stool entry.
     */
    @POST("wellness/stool")
    suspend fun createStoolWellness(
        @Body request: StoolWellnessCreateRequest,
    ): WellnessRecord

    /**
     * The update body is the create request type, as for sleep.
     */
    @PUT("wellness/stool/{id}")
    suspend fun updateStoolWellness(
        @Path("id") id: String,
        @Body request: StoolWellnessCreateRequest,
    ): WellnessRecord

    /**
     * Returns raw JSON like the other wellness lists.
     */
    @GET("wellness/stool")
    suspend fun listStoolWellness(
        @Query("profile_id") profileId: String,
        @Query("limit") limit: Int = 50,
    ): JsonElement

    /**
     * Returns the stored urine entry.
     */
    @POST("wellness/urine")
    suspend fun createUrineWellness(
        @Body request: UrineWellnessCreateRequest,
    ): WellnessRecord

    /**
     * The update body is the create request type, as for sleep.
     */
    @PUT("wellness/urine/{id}")
    suspend fun updateUrineWellness(
        @Path("id") id: String,
        @Body request: UrineWellnessCreateRequest,
    ): WellnessRecord

    /**
     * Returns raw JSON like the other wellness lists.
     */
    @GET("wellness/urine")
    suspend fun listUrineWellness(
        @Query("profile_id") profileId: String,
        @Query("limit") limit: Int = 50,
    ): JsonElement

    /**
     * Lists medications for a profile, filtered by `status`.
     */
    @GET("medications")
    suspend fun listMedications(
        @Query("profile_id") profileId: String,
        /** Defaults to active medications only. */
        @Query("status") status: String? = "ACTIVE",
    ): ListMedicationsResponse

    /**
     * Returns the created medication as a MedicationDto.
     */
    @POST("medications")
    suspend fun createMedication(@Body request: CreateMedicationRequest): MedicationDto

    /**
     * Shares its PUT URL with updateMedicationStatus; only the body type differs. Which fields are
     * sent therefore depends on which of the two methods is called.
     */
    @PUT("medications/{medication_id}")
    suspend fun updateMedication(
        @Path("medication_id") medicationId: String,
        @Body request: UpdateMedicationRequest,
    ): MedicationDto

    /** Updates only the medication status. */
    @PUT("medications/{medication_id}")
    suspend fun updateMedicationStatus(
        @Path("medication_id") medicationId: String,
        @Body request: MedicationStatusUpdateRequest,
    ): MedicationDto

    /** Generates intakes for a medication from a [GenerateIntakesRequest]. */
    @POST("medications/{medication_id}/intakes/generate")
    suspend fun generateMedicationIntakes(
        @Path("medication_id") medicationId: String,
        @Body body: GenerateIntakesRequest,
    ): GenerateIntakesResponse

    /**
     * A null status is left out of the query string by Retrofit, so by default the request carries
     * no status filter. The limit defaults to 100.
     */
    @GET("intakes")
    suspend fun listIntakes(
        @Query("profile_id") profileId: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("status") status: String? = null,
        @Query("limit") limit: Int = 100,
    ): ListIntakesResponse

    /**
     * Returns the raw ResponseBody without conversion, so no model is parsed from the reply.
     */
    @POST("medications/{medication_id}/intakes/mark")
    suspend fun markMedicationIntake(
        @Path("medication_id") medicationId: String,
        @Body body: MarkIntakeRequest,
    ): ResponseBody
}
