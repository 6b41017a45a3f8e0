/*
 * Provides ready-made composable label slots for the subscription packages screen, each a lambda
 * value that reads its text from string resources when composed. The values share no state. Every
 * slot except unavailableActionLabel has a RowScope receiver, so it can only be invoked inside a
 * row-scoped content slot. Those four keep their text to one line with an ellipsis.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal object SubscriptionPackagesScreenSlots {

    /**
     * One line with ellipsis keeps a long translated label from wrapping the row; emptyRetryLabel
     * renders identical text and style.
     */
    internal val errorRetryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_try_again),
            fontSize = 14.sp,
            color = packageBrand,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

    /**
     * Debug builds show the retry text and other builds show the close text. It takes no RowScope
     * receiver and uses Text's default styling, unlike its siblings.
     */
    @Suppress("FunctionName")
    internal val unavailableActionLabel: @Composable () -> Unit = {
        if (BuildConfig.DEBUG) {
            Text(stringResource(R.string.action_try_again))
        } else {
            Text(stringResource(R.string.packages_close))
        }
    }

    /**
     * Because its text and style are copied from errorRetryLabel, changing one label does not
     * change the other.
     */
    @Suppress("FunctionName")
    internal val emptyRetryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_try_again),
            fontSize = 14.sp,
            color = packageBrand,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

    /**
     * With no colour or size set, this label takes the colour and text style of its surroundings
     * and only forces bold weight.
     */
    @Suppress("FunctionName")
    internal val contactToBuyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.packages_contact_purchase),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

    /**
     * It uses normal weight and packageSoftInk, so it reads quieter than the bold brand-coloured
     * labels.
     */
    @Suppress("FunctionName")
    internal val closeCheckoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.packages_close),
            color = packageSoftInk,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
