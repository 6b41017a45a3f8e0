/*
 * A shared no-op callback; calling invoke has no effect at all.
 */
package com.zenladex.ddot

internal object LanguageSelectionScreenEmptyLambda3 : Function0<Unit> {
  public override fun invoke() {
  }
}
