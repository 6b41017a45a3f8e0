package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

/**
 * Lazy list item key; record ids must be unique within one list.
 */
private val wellnessRecordIdSelector: (WellnessRecord) -> String = { r -> r.id }
