package com.zenladex.ddot

// Click handler for a reading time option in ReadingTimeGrid.
// Passes the option to the onSelected callback.
internal class ReadingTimeSelectAction(
    private val onSelected: Function1<ReadingTimeUi, Unit>,
    private val item: ReadingTimeUi,
): Function0<Unit> {
    override fun invoke() {
        // Each handler holds its own item, so the callback gets the clicked option.
        onSelected.invoke(item)
    }
}
