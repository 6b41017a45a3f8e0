/*
 * Lists reading quality levels, each with an uppercase string value.
 */
package com.zenladex.ddot

enum class D3QualityFlag(val apiValue: String) {
    Ok("OK"),
    Calibration("CALIBRATION"),
    Noise("NOISE"),
    Error("ERROR")
}
