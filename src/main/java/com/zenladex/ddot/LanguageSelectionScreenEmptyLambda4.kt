/*
 * A singleton no-op Function0; invoke returns Unit with no effect.
 */
package com.zenladex.ddot

internal object LanguageSelectionScreenEmptyLambda4 : Function0<Unit> {
  public override fun invoke() {
  }
}
