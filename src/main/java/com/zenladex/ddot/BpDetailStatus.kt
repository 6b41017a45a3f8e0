package com.zenladex.ddot

/**
 * Each label is its constant name in title case.
 */
enum class BpDetailStatus(val label: String) {
    NORMAL("Normal"),
    ELEVATED("Elevated"),
    HIGH("High"),
}
