/*
 * Declares the suspending Retrofit calls that carry a device through its backend lifecycle:
 * activation, pairing status pushes, D3 password fetch, provision and confirm, secret backup and
 * restore, session cancel, unpair, listing and telemetry. Most calls are keyed by a deviceId path
 * segment. The exceptions are activation, which sends only a body, session cancel, keyed by
 * sessionId, and listDevices, filtered by a profile_id query. Each endpoint has its own request
 * and response DTO pair, so changing one endpoint's payload does not touch the others. The
 * include_sessions flags default to false and, being non-null, are always sent as
 * include_sessions=false unless the caller asks for sessions.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.CancelSessionRequest
import com.zenladex.ddot.api.models.CancelSessionResponse
import com.zenladex.ddot.api.models.D3PasswordConfirmRequest
import com.zenladex.ddot.api.models.D3PasswordConfirmResponse
import com.zenladex.ddot.api.models.D3PasswordFetchResponse
import com.zenladex.ddot.api.models.D3PasswordProvisionRequest
import com.zenladex.ddot.api.models.D3PasswordProvisionResponse
import com.zenladex.ddot.api.models.DeviceActivateRequest
import com.zenladex.ddot.api.models.DeviceActivateResponse
import com.zenladex.ddot.api.models.DeviceDto
import com.zenladex.ddot.api.models.DeviceListResponse
import com.zenladex.ddot.api.models.PairingStatusRequest
import com.zenladex.ddot.api.models.PairingStatusResponse
import com.zenladex.ddot.api.models.SecretBackupRequest
import com.zenladex.ddot.api.models.SecretBackupResponse
import com.zenladex.ddot.api.models.SecretRestoreRequest
import com.zenladex.ddot.api.models.SecretRestoreResponse
import com.zenladex.ddot.api.models.TelemetryRequest
import com.zenladex.ddot.api.models.TelemetryResponse
import com.zenladex.ddot.api.models.UnpairDeviceRequest
import com.zenladex.ddot.api.models.UnpairDeviceResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface for all device-related API endpoints.
 */
interface DeviceApiService {

    // ─────────────────────────────────────────────────────────────────────────
    // Device Activation (Pre-Pairing)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Activate a device before pairing.
     * POST devices/activate
     */
    @POST("devices/activate")
    suspend fun activateDevice(@Body request: DeviceActivateRequest): DeviceActivateResponse

    // ─────────────────────────────────────────────────────────────────────────
    // Pairing / Connect Flow
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Push a pairing lifecycle status for the device.
     * POST devices/{deviceId}/pairing-status
     */
    @POST("devices/{deviceId}/pairing-status")
    suspend fun pairingStatus(
        @Path("deviceId") deviceId: String,
        @Body request: PairingStatusRequest,
    ): PairingStatusResponse

    /**
     * Fetch the stored D3 password for the device.
     * GET devices/{deviceId}/d3-password
     */
    @GET("devices/{deviceId}/d3-password")
    suspend fun fetchD3Password(
        @Path("deviceId") deviceId: String,
        @Query("profile_id") profileId: String,
    ): D3PasswordFetchResponse

    /**
     * Provision and confirm are separate POSTs to sibling paths under d3-password, each with its
     * own DTOs. This interface does not link them, so anything confirm needs from the provision
     * result must be passed along by the caller. Unlike fetchD3Password, neither call has a
     * profile_id query.
     */
    @POST("devices/{deviceId}/d3-password/provision")
    suspend fun provisionD3Password(
        @Path("deviceId") deviceId: String,
        @Body request: D3PasswordProvisionRequest,
    ): D3PasswordProvisionResponse

    /**
     * This uses the same deviceId path key as provision; the two path templates must change
     * together if the d3-password prefix changes.
     */
    @POST("devices/{deviceId}/d3-password/confirm")
    suspend fun confirmD3Password(
        @Path("deviceId") deviceId: String,
        @Body request: D3PasswordConfirmRequest,
    ): D3PasswordConfirmResponse

    /**
     * Backup and restore are mirror POSTs on one device. Apart from deviceId, only the request DTO
     * can carry identifying data, since there is no query parameter.
     */
    @POST("devices/{deviceId}/secret-backup")
    suspend fun secretBackup(
        @Path("deviceId") deviceId: String,
        @Body request: SecretBackupRequest,
    ): SecretBackupResponse

    /**
     * Restore returns its own SecretRestoreResponse rather than reusing the backup response type.
     */
    @POST("devices/{deviceId}/secret-restore")
    suspend fun secretRestore(
        @Path("deviceId") deviceId: String,
        @Body request: SecretRestoreRequest,
    ): SecretRestoreResponse

    /**
     * Cancel a session on the backend.
     * POST sessions/{sessionId}/cancel
     */
    @POST("sessions/{sessionId}/cancel")
    suspend fun cancelSession(
        @Path("sessionId") sessionId: String,
        @Body request: CancelSessionRequest,
    ): CancelSessionResponse

    // ─────────────────────────────────────────────────────────────────────────
    // Unpair Device
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Unpair the device on the backend.
     * POST devices/{deviceId}/unpair
     */
    @POST("devices/{deviceId}/unpair")
    suspend fun unpairDevice(
        @Path("deviceId") deviceId: String,
        @Body request: UnpairDeviceRequest,
    ): UnpairDeviceResponse

    /** GET devices?profile_id={profileId}&include_sessions= */
    @GET("devices")
    suspend fun listDevices(
        @Query("profile_id") profileId: String,
        @Query("include_sessions") includeSessions: Boolean = false,
    ): DeviceListResponse

    /** GET devices/{deviceId}?include_sessions= */
    @GET("devices/{deviceId}")
    suspend fun getDevice(
        @Path("deviceId") deviceId: String,
        @Query("include_sessions") includeSessions: Boolean = false,
    ): DeviceDto
    /**
     * Submit a telemetry event for the device.
     * POST devices/{deviceId}/telemetry
     */
    @POST("devices/{deviceId}/telemetry")
    suspend fun telemetry(
        @Path("deviceId") deviceId: String,
        @Body request: TelemetryRequest,
    ): TelemetryResponse
}
