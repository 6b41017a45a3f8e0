/*
 * Holds seven text fields for one record; the data class supplies equality and copy.
 */
package com.zenladex.ddot

data class AILab(
    val test: String,
    val value: String,
    val unit: String,
    val reference: String,
    val date: String,
    val document: String,
    val status: String
)
