package com.zenladex.ddot

/** Routes that code names as objects rather than strings; each is a route of AppNavGraph. */
sealed class Screen(val route: String) {
    /** The start of the pairing flow for a new sensor. */
    data object NewSensorPairIntro : Screen("ActivateSensor")
    data object ClassicHomePage : Screen("ClassicHomePage")
}
