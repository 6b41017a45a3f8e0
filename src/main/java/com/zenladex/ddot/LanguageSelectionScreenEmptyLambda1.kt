/*
 * A singleton no-op callback: invoke does nothing and returns Unit.
 */
package com.zenladex.ddot

internal object LanguageSelectionScreenEmptyLambda1 : Function0<Unit> {
  public override fun invoke() {
  }
}
