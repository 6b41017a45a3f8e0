package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the no-package banner as one unkeyed lazy-list item.
 */
private fun LazyListScope.noPackageRibbonItem(onOpenPackages: () -> Unit) {
    item {
        NoPackageRibbonBanner(onOpenPackages = onOpenPackages)
    }
}
