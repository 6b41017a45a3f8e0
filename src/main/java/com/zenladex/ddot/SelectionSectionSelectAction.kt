/*
 * Binds an item key to a selection callback and passes that key when invoked.
 */
package com.zenladex.ddot

private class SelectionSectionSelectAction(
    val onSelected: (String) -> Unit,
    val itemKey: String,
) : () -> Unit {
    override fun invoke() {
        onSelected(itemKey)
    }
}
