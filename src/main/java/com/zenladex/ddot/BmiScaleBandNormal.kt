/*
 * Normal BMI runs from 18.5 inclusive up to 25.0 exclusive, so 24.95 still counts.
 */
package com.zenladex.ddot

internal object BmiScaleBandNormal : Function1<Double, Boolean> {
  override fun invoke(value: Double): Boolean = value >= 18.5 && value < 25.0
}
