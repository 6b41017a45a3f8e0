/*
 * Obese BMI is 30.0 and above; NaN compares false here, so it fails the test.
 */
package com.zenladex.ddot

internal object BmiScaleBandObese : Function1<Double, Boolean> {
  override fun invoke(value: Double): Boolean = value >= 30.0
}
