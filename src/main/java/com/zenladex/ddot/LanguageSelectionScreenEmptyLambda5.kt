/*
 * A shared callback whose invoke does nothing and just returns Unit.
 */
package com.zenladex.ddot

internal object LanguageSelectionScreenEmptyLambda5 : Function0<Unit> {
  public override fun invoke() {
  }
}
