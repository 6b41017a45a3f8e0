package com.zenladex.ddot.home.tips

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * A curated set of diabetes-care tips.
 *
 * The tip updates automatically each local day (by local date), using the
 * device's system time zone via [ZonedDateTime.now]. Internet time sync is not required.
 */
object DiabetesCareTips {

    // List of diabetes care tips; must contain exactly 15.
    val tips = listOf(
        "Take your diabetes medicines at the same time every day without fail.",
        "Always take tablets with a full glass of water (~200–250 ml).",
        "Drink 2.5–3 liters of water daily unless restricted by your doctor.",
        "Never skip meals after taking diabetes medication.",
        "Eat meals at regular intervals to keep blood sugar stable.",
        "Walk for 10–15 minutes after meals to reduce sugar spikes.",
        "Check your blood sugar regularly and track the readings.",
        "Rotate insulin injection sites to avoid skin problems.",
        "Store insulin in a cool place and never freeze it.",
        "Avoid taking diabetes medicine on an empty stomach unless advised.",
        "Eat balanced meals with fiber, protein, and controlled carbs.",
        "Watch portion sizes even when eating healthy foods.",
        "Always carry glucose or sweets to handle low sugar emergencies.",
        "Do not change medicine or insulin dose without consulting your doctor.",
        "Manage stress and get enough sleep to keep sugar levels stable."
    ).also { require(it.size == 15) { "tips list must contain exactly 15 strings" } }

    /**
     * Returns the daily tip index based on the number of days since the Unix epoch.
     * Using epochDay gives a simple, stable daily rotation regardless of month length.
     */
    fun dailyTipIndex(now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())): Int {
        // Moving to the system zone means a caller's time in another zone still gets the device's
        // local day.
        val localDate = now.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        // Example: 1970-01-16 is epoch day 15, which gives index 0.
        val epochDay = ChronoUnit.DAYS.between(LocalDate.of(1970, 1, 1), localDate) // can be negative for pre-1970
        // Example: epochDay -1 gives (-1 % 15 + 15) % 15 = 14, not -1.
        val n = tips.size.toLong()
        // Positive modulo to support negative epochDay values
        val idx = ((epochDay % n) + n) % n
        // idx is always in 0 until tips.size, so toInt cannot overflow.
        return idx.toInt()
    }

    /** The tip to show right now based on system local date. */
    fun dailyTip(now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())): String {
        // The index is always within bounds, so this lookup never throws.
        return tips[dailyTipIndex(now)]
    }
}
