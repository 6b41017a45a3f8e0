/*
 * Keeps one process-wide repository that reads and writes the primary profile's alert settings on
 * the server and copies every successful result into AlertSettingsStore. Both network methods
 * resolve the profile id, call the service and save before returning. As a result,
 * cachedAlertSettings reflects the last fetch or update that succeeded.
 */
package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.zenladex.ddot.api.services.AlertSettingsApiService

class AlertSettingsRepository private constructor(context: Context) {

    private val appContext = context.applicationContext

    private val authRepository = AuthRepository.get(appContext)

    private val store = AlertSettingsStore.get(appContext)

    /**
     * This is a getter, so each call reads ApiClient's service property again rather than holding
     * a reference.
     */
    private val service: AlertSettingsApiService get() = ApiClient.alertSettingsService

    suspend fun getAlertSettings(): AlertSettingsDto {
        // A missing profile throws before any network call or cache write happens, and the same
        // holds in updateAlertSettings.
        val profileId = authRepository.getPrimaryProfileId()
            ?: throw IllegalStateException("Profile not found.")
        val data = service.getAlertSettings(profileId)
        store.save(data)
        return data
    }

    suspend fun updateAlertSettings(settings: AlertSettingsDto): AlertSettingsDto {
        val profileId = authRepository.getPrimaryProfileId()
            ?: throw IllegalStateException("Profile not found.")
        val data = service.updateAlertSettings(profileId, settings)
        store.save(data)
        return data
    }

    /** Instant, offline-first read. Never blocks on network. */
    fun cachedAlertSettings(): AlertSettingsDto = store.load()

    companion object {
        @Volatile
        private var instance: AlertSettingsRepository? = null

        fun get(context: Context): AlertSettingsRepository {
            // The volatile field is read without locking first and checked again inside the lock,
            // so two threads cannot each build an instance.
            return instance ?: synchronized(this) {
                instance ?: AlertSettingsRepository(context).also { instance = it }
            }
        }
    }
}
