package com.zenladex.ddot

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Each lambda is built once here and reused, so every recomposition passes the same instance and
 * Compose can skip slots whose lambda is unchanged. Bodies must read only parameters or
 * composition locals.
 */
internal object BloodDonorsPageScreenSlots {
    internal val topBarTitle: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda1()
    }

    internal val backArrowIcon: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda2()
    }

    /**
     * A RowScope receiver fits the content slot of Material3 buttons.
     */
    internal val donorSettingsButtonLabel: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda3()
    }

    /**
     * The padding argument is passed on unchanged so the content keeps the insets its caller
     * computed.
     */
    internal val moduleDisabledContent: (@Composable (PaddingValues) -> Unit) = { p: PaddingValues ->
        BloodDonorsPageScreenLambda4(p)
    }

    /**
     * LazyItemScope receivers mean these bodies run as lazy list items, composed only near the
     * visible area.
     */
    internal val disclaimerItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda5()
    }

    internal val bloodGroupsHeaderItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda6()
    }

    internal val findingDonorsItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda7()
    }

    internal val findDonorsPromptItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda8()
    }

    internal val noMatchesItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda9()
    }

    internal val nearMeButtonContent: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda10()
    }

    internal val cityOrPincodeButtonContent: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda11()
    }

    internal val clearLocationIcon: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda12()
    }

    internal val callIcon: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda13()
    }

    internal val moreMenuIcon: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda14()
    }

    /**
     * Bold brand colour sets the retry label apart from the plainer submit and cancel labels.
     */
    internal val tryAgainLabel: (@Composable RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.donors_try_again),
            color = DonorsBrand,
            fontWeight = FontWeight.Bold
        )
    }

    internal val submitReportLabel: (@Composable RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.donors_submit_report),
            color = DonorsBrand
        )
    }

    /**
     * No colour is given, so the text takes the content colour of the enclosing slot.
     */
    internal val cancelLabel: (@Composable RowScope.() -> Unit) = {
        Text(stringResource(R.string.donors_cancel))
    }

    internal val blockMenuItemText: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda18()
    }

    internal val reportMenuItemText: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda19()
    }

    internal val withdrawDialogTitle: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda20()
    }

    internal val withdrawDialogText: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda21()
    }

    internal val withdrawConfirmLabel: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda22()
    }

    internal val stopBeingDonorLabel: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda23()
    }

    internal val clearFiltersLabel: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda24()
    }

    internal val reportDialogTitle: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda25()
    }

    internal val cityPickerTitle: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda26()
    }
}
