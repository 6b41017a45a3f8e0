/*
 * Preset group of medication times paired with a label resource.
 */
package com.zenladex.ddot

private data class MedicationTimePreset(val times: List<String>, val labelRes: Int)
