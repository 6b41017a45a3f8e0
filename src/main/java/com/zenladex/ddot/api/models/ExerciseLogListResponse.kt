/*
 * Gson-mapped page of exercise log records, with a flag telling whether more records follow.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ExerciseLogListResponse(
    @SerializedName("records") val records: List<ExerciseLogRecord>,
    @SerializedName("has_more") val hasMore: Boolean = false
)
