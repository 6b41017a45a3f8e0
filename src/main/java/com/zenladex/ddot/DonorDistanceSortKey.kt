/*
 * Sort key ordering donors by distance; donors with unknown distance sort last through
 * Double.MAX_VALUE.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BloodDonorSearchResult

internal object DonorDistanceSortKey : (BloodDonorSearchResult) -> Comparable<*> {
    override fun invoke(it: BloodDonorSearchResult): Comparable<*> = it.distanceKm ?: Double.MAX_VALUE
}
