package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

/** The mood sheet's cravings choices; the ids are the tokens that mood records store. */
internal val CravingsOptions = listOf(
    StoolOptionUi("none", "None", tint = Color(0xFF1F9E61), labelRes = R.string.wellness_none),
    StoolOptionUi("sweet", "Sweet", tint = Color(0xFFE0569B), labelRes = R.string.wellness_opt_sweet),
    StoolOptionUi("salty", "Salty", tint = Color(0xFF387AEB), labelRes = R.string.wellness_opt_salty),
    StoolOptionUi("spicy", "Spicy", tint = Color(0xFFEB6138), labelRes = R.string.wellness_opt_spicy),
    StoolOptionUi("junk_food", "Junk food", tint = Color(0xFFEA850F), labelRes = R.string.wellness_opt_junk_food),
)
