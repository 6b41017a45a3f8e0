/*
 * Runs one repository search for a single blood group, reads the includeCompatible flag at call
 * time, and returns the response wrapped in a Result.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResponse
import com.zenladex.ddot.api.models.DonorBloodGroup
import kotlin.coroutines.cancellation.CancellationException

/**
 * Location, radius, pincode and city are passed through as given, including null, and this
 * function checks none of them.
 */
internal suspend fun searchDonors(
    repository: BloodDonorRepository,
    group: DonorBloodGroup,
    latitude: Double?,
    longitude: Double?,
    radiusKm: Double?,
    pincode: String?,
    city: String?,
    includeCompatible: MutableState<Boolean>,
): Result<BloodDonorSearchResponse> {
    // Any Throwable from repository.search other than cancellation comes back as Result.failure instead of being thrown.
    return try {
        val response = repository.search(
            bloodGroup = group,
            latitude = latitude,
            longitude = longitude,
            radiusKm = radiusKm,
            pincode = pincode,
            city = city,
            includeCompatible = includeCompatible.value,
        )
        Result.success(response)
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation still stops the caller instead of showing up as
        // a failed search.
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
