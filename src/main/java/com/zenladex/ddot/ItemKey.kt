/*
 * Turns a per-donor key function into an index-based lookup over items.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BloodDonorSearchResult

internal fun ItemKey(
    items: List<BloodDonorSearchResult>,
    key: (BloodDonorSearchResult) -> Any,
): (Int) -> Any = { index -> key(items[index]) }
