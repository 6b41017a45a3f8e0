/*
 * Holds the Blood Donors screen's fixed pieces of UI as composable lambdas stored in one
 * singleton, so each lambda is created once when the object initializes and callers always pass
 * the same instance. Most fields just call a matching BloodDonors-prefixed composable.
 * tryAgainLabel, submitReportLabel and cancelLabel build their Text inline. The lambda's receiver
 * or parameter type decides where it fits: RowScope slots for row content, LazyItemScope slots for
 * lazy list items, and a PaddingValues parameter for the disabled-module body.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

internal object BloodDonorsPageScreenSlots {
    internal val topBarTitle: (@Composable () -> Unit) = {
        BloodDonorsTopBarTitle()
    }

    internal val backArrowIcon: (@Composable () -> Unit) = {
        BloodDonorsBackArrowIcon()
    }

    /**
     * The RowScope receiver matches content slots such as Material3 button content, so this lambda
     * can be passed there directly.
     */
    internal val donorSettingsButtonLabel: (@Composable RowScope.() -> Unit) = {
        BloodDonorsDonorSettingsButtonLabel()
    }

    /**
     * This is the only slot that takes an argument; the caller's padding, such as a Scaffold's
     * content padding, is forwarded unchanged.
     */
    internal val moduleDisabledContent: (@Composable (PaddingValues) -> Unit) = { p: PaddingValues ->
        BloodDonorsModuleDisabledContent(p)
    }

    /**
     * The LazyItemScope receiver matches the content lambda of LazyListScope.item, so this slot
     * can be handed to item without wrapping.
     */
    internal val disclaimerItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsDisclaimerItem()
    }

    internal val bloodGroupsHeaderItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsBloodGroupsHeaderItem()
    }

    internal val findingDonorsItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsFindingDonorsItem()
    }

    internal val findDonorsPromptItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsFindDonorsPromptItem()
    }

    internal val noMatchesItem: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsNoMatchesItem()
    }

    internal val nearMeButtonContent: (@Composable RowScope.() -> Unit) = {
        BloodDonorsNearMeButtonContent()
    }

    internal val cityOrPincodeButtonContent: (@Composable RowScope.() -> Unit) = {
        BloodDonorsCityOrPincodeButtonContent()
    }

    internal val clearLocationIcon: (@Composable () -> Unit) = {
        BloodDonorsClearLocationIcon()
    }

    internal val callIcon: (@Composable () -> Unit) = {
        BloodDonorsCallIcon()
    }

    internal val moreMenuIcon: (@Composable () -> Unit) = {
        BloodDonorsMoreMenuIcon()
    }

    /**
     * Text comes from the donors_try_again resource, is drawn in DonorsBrand and is bold.
     */
    internal val tryAgainLabel: (@Composable RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.donors_try_again),
            color = DonorsBrand,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same as tryAgainLabel except the resource and the normal font weight.
     */
    internal val submitReportLabel: (@Composable RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.donors_submit_report),
            color = DonorsBrand
        )
    }

    /**
     * No color is given, so Text takes the colour from the surrounding content colour instead of
     * DonorsBrand.
     */
    internal val cancelLabel: (@Composable RowScope.() -> Unit) = {
        Text(stringResource(R.string.donors_cancel))
    }

    internal val blockMenuItemText: (@Composable () -> Unit) = {
        BloodDonorsBlockMenuItemText()
    }

    internal val reportMenuItemText: (@Composable () -> Unit) = {
        BloodDonorsReportMenuItemText()
    }

    internal val withdrawDialogTitle: (@Composable () -> Unit) = {
        BloodDonorsWithdrawDialogTitle()
    }

    internal val withdrawDialogText: (@Composable () -> Unit) = {
        BloodDonorsWithdrawDialogText()
    }

    internal val withdrawConfirmLabel: (@Composable RowScope.() -> Unit) = {
        BloodDonorsWithdrawConfirmLabel()
    }

    internal val stopBeingDonorLabel: (@Composable RowScope.() -> Unit) = {
        BloodDonorsStopBeingDonorLabel()
    }

    internal val clearFiltersLabel: (@Composable RowScope.() -> Unit) = {
        BloodDonorsClearFiltersLabel()
    }

    internal val reportDialogTitle: (@Composable () -> Unit) = {
        BloodDonorsReportDialogTitle()
    }

    internal val cityPickerTitle: (@Composable () -> Unit) = {
        BloodDonorsCityPickerTitle()
    }
}
