package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the no-package banner as one keyed lazy-list item.
 */
internal fun LazyListScope.noPackageRibbonItem(onOpenPackages: () -> Unit) {
    item(key = "packages_ribbon") {
        NoPackageRibbonBanner(onOpenPackages = onOpenPackages)
    }
}
