/*
 * Underweight BMI is strictly below 18.5; the value 18.5 itself falls in the normal band.
 */
package com.zenladex.ddot

internal object BmiScaleBandUnderweight : Function1<Double, Boolean> {
  override fun invoke(value: Double): Boolean = value < 18.5
}
