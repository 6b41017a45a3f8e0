/*
 * Preset group of medication times paired with a label resource.
 */
package com.zenladex.ddot

internal data class MedicationTimePreset(val times: List<String>, val labelRes: Int)
