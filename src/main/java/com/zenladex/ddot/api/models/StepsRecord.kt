/*
 * Maps one JSON step record by key; id, profile ID, date and step count have no defaults, and the
 * rest default to null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Date and timestamps stay raw strings, so parsing them falls to callers; metadata values must be
 * strings.
 */
data class StepsRecord(
    @SerializedName("id")
    val id: String,
    
    @SerializedName("profile_id")
    val profileId: String,
    
    @SerializedName("date")
    val date: String,
    
    @SerializedName("steps")
    val steps: Int,
    
    @SerializedName("distance_m")
    val distanceM: Int? = null,
    
    @SerializedName("calories")
    val calories: Int? = null,
    
    @SerializedName("source")
    val source: String? = null,
    
    @SerializedName("created_by_user_id")
    val createdByUserId: String? = null,
    
    @SerializedName("metadata")
    val metadata: Map<String, String>? = null,
    
    @SerializedName("created_at")
    val createdAt: String? = null,
    
    @SerializedName("updated_at")
    val updatedAt: String? = null
)
