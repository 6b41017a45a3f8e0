package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.api.models.CgmEntitlementSensor
import com.zenladex.ddot.api.models.CgmPackageEntitlement
import com.zenladex.ddot.api.models.CgmStorePackageCard
import com.zenladex.ddot.api.services.CgmPackageApiService

/**
 * Repository for the CGM package store and per-profile entitlements.
 *
 * Reading the current user's entitlements needs the primary profile id and so
 * goes through [AuthRepository]; the other calls take no profile.
 */
class CgmPackageRepository private constructor(context: Context) {

    /**
     * The singleton keeps the application context, so passing an Activity never keeps that
     * Activity alive.
     */
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)
    /**
     * A getter, so ApiClient.cgmPackageService is read on every call rather than captured once at
     * construction.
     */
    private val service: CgmPackageApiService get() = ApiClient.cgmPackageService

    // ── Marketplace ──

    suspend fun listPackages(): List<CgmStorePackageCard> {
        return service.listPackages().items
    }

    // ── Current user's entitlements (auth) ──

    /**
     * Entitlements covering the current user's primary profile. Returns an empty
     * list if there is no primary profile.
     */
    suspend fun listMyEntitlements(): List<CgmPackageEntitlement> {
        val profileId = authRepository.getPrimaryProfileId() ?: return emptyList()
        return service.listMyEntitlements(profileId).all
    }

    /** Active entitlements only for the current user's primary profile. */
    suspend fun listActiveEntitlements(): List<CgmPackageEntitlement> {
        val profileId = authRepository.getPrimaryProfileId() ?: return emptyList()
        return service.listActiveEntitlements(profileId, true).all
    }

    // ── Entitlement detail ──

    suspend fun getEntitlement(entitlementId: String): CgmPackageEntitlement {
        return service.getEntitlement(entitlementId)
    }

    suspend fun listEntitlementSensors(entitlementId: String): List<CgmEntitlementSensor> {
        return service.listEntitlementSensors(entitlementId).items
    }

    companion object {
        /**
         * Volatile makes a written instance visible to the unlocked read in get().
         */
        @Volatile
        private var instance: CgmPackageRepository? = null

        fun get(context: Context): CgmPackageRepository =
            instance ?: synchronized(this) {
                // Rechecked under the lock so two threads that both saw null before entering still
                // create only one instance.
                instance ?: CgmPackageRepository(context).also { instance = it }
            }
    }
}
