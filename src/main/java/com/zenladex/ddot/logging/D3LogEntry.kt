/*
 * A stored log record; Gson writes it with the short keys ts, lvl, cat, msg and meta.
 */
package com.zenladex.ddot.logging

import com.google.gson.annotations.SerializedName

data class D3LogEntry(
    @SerializedName("ts")   val tsIsoUtc: String,
    @SerializedName("lvl")  val level: String,
    @SerializedName("cat")  val category: String,
    @SerializedName("msg")  val message: String,
    @SerializedName("meta") val meta: Map<String, String>? = null
)
