/*
 * Named group of quick-add entries with a title and subtitle, keeping the items in list order.
 */
package com.zenladex.ddot

data class QuickAddSectionUi(
    val title: String,
    val subtitle: String,
    val items: List<QuickAddItemUi>,
)
