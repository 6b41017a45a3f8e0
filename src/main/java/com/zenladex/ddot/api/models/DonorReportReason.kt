/*
 * Enumerates donor report reasons, each carrying the uppercase API string, equal to its constant
 * name, and a readable label.
 */
package com.zenladex.ddot.api.models

enum class DonorReportReason(
    val apiValue: String,
    val displayName: String,
) {
    INCORRECT_INFORMATION("INCORRECT_INFORMATION", "Incorrect information"),
    NOT_A_DONOR("NOT_A_DONOR", "Not a donor"),
    ABUSIVE_BEHAVIOR("ABUSIVE_BEHAVIOR", "Abusive behavior"),
    UNWANTED_CONTACT("UNWANTED_CONTACT", "Unwanted contact"),
    PRIVACY_CONCERN("PRIVACY_CONCERN", "Privacy concern"),
    OTHER("OTHER", "Other"),
}
