/*
 * One bar's data: an id, its label and the step count.
 */
package com.zenladex.ddot

data class StepsBarDatum(val id: String, val label: String, val steps: Int)
