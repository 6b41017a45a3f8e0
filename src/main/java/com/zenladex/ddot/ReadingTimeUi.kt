/*
 * Reading-time slots, each holding the text shown in place of its constant name, for example "3
 * A.M" for ThreeAm.
 */
package com.zenladex.ddot

enum class ReadingTimeUi(val label: String) {
    Fasting("Fasting"),
    PostBreakfast("Post Breakfast"),
    PostLunch("Post Lunch"),
    PreLunch("Pre Lunch"),
    PreDinner("Pre Dinner"),
    PostDinner("Post Dinner"),
    Random("Random"),
    ThreeAm("3 A.M"),
}
