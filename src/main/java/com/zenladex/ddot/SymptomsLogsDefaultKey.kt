/*
 * A single shared function object that returns null for every argument.
 */
package com.zenladex.ddot

internal object SymptomsLogsDefaultKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?) = null
}
