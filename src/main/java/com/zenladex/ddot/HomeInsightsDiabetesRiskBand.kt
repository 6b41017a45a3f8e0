/*
 * A fixed set of risk bands, each carrying a label for display.
 */
package com.zenladex.ddot

enum class HomeInsightsDiabetesRiskBand(val displayName: String) {
    Normal("Normal"),
    Prediabetes("Prediabetes"),
    Diabetes("Diabetes")
}
