/*
 * Sort key placing available donors first, because false orders before true.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BloodDonorSearchResult

internal object DonorUnavailableSortKey : (BloodDonorSearchResult) -> Comparable<*> {
    override fun invoke(it: BloodDonorSearchResult): Comparable<*> = !it.availability.isAvailable
}
