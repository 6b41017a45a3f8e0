/*
 * Holds one ready-made Retrofit client for each backend API, all built once when ApiClient is
 * first touched. NetworkModule supplies three Retrofit instances. OrderApiService and
 * CatalogApiService each use their own, and the remaining thirteen services share authRetrofit.
 */
package com.zenladex.ddot.api

import com.zenladex.ddot.api.services.AlertSettingsApiService
import com.zenladex.ddot.api.services.AuthApiService
import com.zenladex.ddot.api.services.BloodDonorApiService
import com.zenladex.ddot.api.services.CatalogApiService
import com.zenladex.ddot.api.services.CgmPackageApiService
import com.zenladex.ddot.api.services.DeviceApiService
import com.zenladex.ddot.api.services.GlucoseApiService
import com.zenladex.ddot.api.services.HealthApiService
import com.zenladex.ddot.api.services.MedicalRecordsApiService
import com.zenladex.ddot.api.services.NotificationsApiService
import com.zenladex.ddot.api.services.NutritionApiService
import com.zenladex.ddot.api.services.OrderApiService
import com.zenladex.ddot.api.services.PushTokenApiService
import com.zenladex.ddot.api.services.ShareApiService
import com.zenladex.ddot.api.services.SharedProfileApiService

object ApiClient {

    /**
     * create returns a proxy that implements the interface. Every property is built eagerly when
     * the object initializes, so a create that fails shows up on first access to any service.
     */
    val orderService: OrderApiService =
        NetworkModule.orderRetrofit.create(OrderApiService::class.java)

    /**
     * From here through medicalRecordsService, every service uses authRetrofit and shares whatever
     * base URL and client settings it was configured with.
     */
    val authService: AuthApiService =
        NetworkModule.authRetrofit.create(AuthApiService::class.java)

    val deviceService: DeviceApiService =
        NetworkModule.authRetrofit.create(DeviceApiService::class.java)

    /**
     * AlertSettingsRepository reads this property on each request.
     */
    val alertSettingsService: AlertSettingsApiService =
        NetworkModule.authRetrofit.create(AlertSettingsApiService::class.java)

    val shareService: ShareApiService =
        NetworkModule.authRetrofit.create(ShareApiService::class.java)

    val notificationsService: NotificationsApiService =
        NetworkModule.authRetrofit.create(NotificationsApiService::class.java)

    val pushTokenService: PushTokenApiService =
        NetworkModule.authRetrofit.create(PushTokenApiService::class.java)

    val sharedProfileService: SharedProfileApiService =
        NetworkModule.authRetrofit.create(SharedProfileApiService::class.java)

    val healthService: HealthApiService =
        NetworkModule.authRetrofit.create(HealthApiService::class.java)

    val nutritionService: NutritionApiService =
        NetworkModule.authRetrofit.create(NutritionApiService::class.java)

    val bloodDonorService: BloodDonorApiService =
        NetworkModule.authRetrofit.create(BloodDonorApiService::class.java)

    val cgmPackageService: CgmPackageApiService =
        NetworkModule.authRetrofit.create(CgmPackageApiService::class.java)

    val glucoseService: GlucoseApiService =
        NetworkModule.authRetrofit.create(GlucoseApiService::class.java)

    val medicalRecordsService: MedicalRecordsApiService =
        NetworkModule.authRetrofit.create(MedicalRecordsApiService::class.java)

    /**
     * The catalog service is the only one built on catalogRetrofit.
     */
    val catalogService: CatalogApiService =
        NetworkModule.catalogRetrofit.create(CatalogApiService::class.java)
}
