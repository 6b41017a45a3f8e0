/*
 * Height units offered in the UI, each with its display label.
 */
package com.zenladex.ddot

enum class HeightUnitUi(val label: String) { Cm("cm"), Feet("feet") }
