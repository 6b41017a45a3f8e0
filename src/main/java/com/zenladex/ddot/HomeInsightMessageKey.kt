/*
 * Lists the keys used to choose a home-screen insight message.
 */
package com.zenladex.ddot

enum class HomeInsightMessageKey {
    GreatJob,
    Hba1cHigh,
    ReadsLow,
    SpikeHigh,
    SpikeLow,
    Last14dTirLow,
    HighNow,
    LowNow,
    Neutral,
}
