/*
 * A singleton Function0 whose invoke does nothing and returns Unit.
 */
package com.zenladex.ddot

internal object LanguageSelectionScreenEmptyLambda2 : Function0<Unit> {
  public override fun invoke() {
  }
}
