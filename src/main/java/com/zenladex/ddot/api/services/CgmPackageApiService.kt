/*
 * Reads CGM store packages and a profile's entitlements through suspending GET calls; nothing here
 * writes. Profile-scoped lists take profile_id as a query parameter. A single entitlement id is
 * the path key for the detail and sensor calls.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.CgmEntitlementSensorsResponse
import com.zenladex.ddot.api.models.CgmEntitlementsListResponse
import com.zenladex.ddot.api.models.CgmPackageEntitlement
import com.zenladex.ddot.api.models.CgmPackagesListResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface CgmPackageApiService {
    @GET("store/packages")
    suspend fun listPackages(): CgmPackagesListResponse

    /**
     * This returns the list wrapper type rather than a single package, so callers read the package
     * out of CgmPackagesListResponse.
     */
    @GET("store/packages/{packageId}")
    suspend fun getPackage(@Path("packageId") packageId: String): CgmPackagesListResponse

    @GET("subscriptions/me")
    suspend fun listMyEntitlements(
        @Query("profile_id") profileId: String,
    ): CgmEntitlementsListResponse

    /**
     * packages_only defaults to true and is then sent as packages_only=true. Passing null removes
     * the parameter from the query altogether.
     */
    @GET("subscriptions/active")
    suspend fun listActiveEntitlements(
        @Query("profile_id") profileId: String,
        @Query("packages_only") packagesOnly: Boolean? = true,
    ): CgmEntitlementsListResponse

    @GET("subscriptions/{entitlementId}")
    suspend fun getEntitlement(
        @Path("entitlementId") entitlementId: String,
    ): CgmPackageEntitlement

    /**
     * The sensors for an entitlement come from their own sub-path, not from getEntitlement's
     * result type.
     */
    @GET("subscriptions/{entitlementId}/sensors")
    suspend fun listEntitlementSensors(
        @Path("entitlementId") entitlementId: String,
    ): CgmEntitlementSensorsResponse
}
