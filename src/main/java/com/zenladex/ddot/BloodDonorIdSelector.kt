/*
 * Supplies each donor's donorId as the key for lazy list items.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BloodDonorSearchResult

internal object BloodDonorIdSelector : (BloodDonorSearchResult) -> Any {
    override fun invoke(it: BloodDonorSearchResult): Any = it.donorId
}
