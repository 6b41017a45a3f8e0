/*
 * Forwards at most the first four digits of typed text, dropping everything else; "a12-345"
 * becomes "1234".
 */
package com.zenladex.ddot

private class SerialEntryFactoryCodeFilter(
    private val onFactoryCodeChange: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(raw: String) {
        val digits = raw.filter { it.isDigit() }.take(4)
        onFactoryCodeChange(digits)
    }
}
