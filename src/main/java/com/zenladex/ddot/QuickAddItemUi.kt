/*
 * One quick-add entry, holding its action, title and subtitle texts, an image resource id and the
 * handler to run when it is clicked.
 */
package com.zenladex.ddot

data class QuickAddItemUi(
    val action: QuickAddAction,
    val title: String,
    val subtitle: String,
    val imageRes: Int,
    val onClick: () -> Unit,
)
