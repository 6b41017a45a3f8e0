/*
 * Turns store package cards and entitlement package info into display strings, sharing
 * planDisplayName and formatInr between them.
 */
package com.zenladex.ddot.api.models

// Display helpers for store package cards.

fun CgmStorePackageCard.shortTitle(): String {
    // Falls back from the mapped plan name to a non-blank subtitle, then to the title with the
    // brand prefix stripped in either dash form.
    return planDisplayName(code) ?: subtitle?.takeIf { it.isNotBlank() }
        ?: title.replace("Acme CGM — ", "").replace("Acme CGM - ", "")
}

fun CgmStorePackageCard.coverLabel(): String {
    val sensors = "$deviceCount device" + if (deviceCount == 1) "" else "s"
    val days = "$durationDays day" + if (durationDays == 1) "" else "s"
    return "$sensors · $days"
}

/**
 * Integer division drops paise, so 12999 minor units becomes 129, shown as ₹129.
 */
fun CgmStorePackageCard.formattedPerDevice(): String = formatInr(displayPricePerDeviceMinor / 100)

fun CgmStorePackageCard.ctaTitle(): String = "Get ${shortTitle()} for ${price.formatted}"

/** Known badges get fixed labels; other badge codes are title-cased word by word. */
fun CgmStorePackageCard.badgeLabel(): String? {
    // An empty or NONE badge falls back to the recommended flag; other codes only have first
    // letters raised, so limited_offer becomes Limited Offer.
    return when (badge.orEmpty().uppercase()) {
        "BEST_VALUE" -> "Best value"
        "MOST_POPULAR" -> "Most popular"
        "", "NONE" -> if (recommended) "Recommended" else null
        else -> badge.replace('_', ' ')
            .split(' ')
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
    }
}

fun CgmEntitlementPackageInfo.displayTitle(): String { return planDisplayName(code) ?: title }

fun planDisplayName(code: String): String? = when (code.uppercase()) {
    "TWO_WEEKS", "2_WEEKS", "2_WEEK", "CGM_2_WEEK" -> "Active"
    "MONTHLY", "CGM_MONTHLY" -> "Plus"
    "QUARTERLY", "CGM_QUARTERLY" -> "Elite"
    "HALF_YEARLY", "HALFYEARLY", "CGM_HALF_YEARLY" -> "Pro"
    else -> null
}

fun formatInr(amountRupees: Int): String = "₹%,d".format(amountRupees)
