/*
 * Turns a per-donor contentType function into an index-based lookup over items.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BloodDonorSearchResult

internal fun ItemContentType(
    items: List<BloodDonorSearchResult>,
    contentType: (BloodDonorSearchResult) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
