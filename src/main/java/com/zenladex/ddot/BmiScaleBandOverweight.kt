/*
 * Overweight BMI runs from 25.0 inclusive to 30.0 exclusive, so 29.95 still counts.
 */
package com.zenladex.ddot

internal object BmiScaleBandOverweight : Function1<Double, Boolean> {
  override fun invoke(value: Double): Boolean = value >= 25.0 && value < 30.0
}
