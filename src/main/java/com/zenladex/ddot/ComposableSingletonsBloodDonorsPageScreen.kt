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
internal object ComposableSingletonsBloodDonorsPageScreen {
    internal val lambda_1: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda1()
    }

    internal val lambda_2: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda2()
    }

    /**
     * A RowScope receiver fits the content slot of Material3 buttons.
     */
    internal val lambda_3: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda3()
    }

    /**
     * The padding argument is passed on unchanged so the content keeps the insets its caller
     * computed.
     */
    internal val lambda_4: (@Composable (PaddingValues) -> Unit) = { p: PaddingValues ->
        BloodDonorsPageScreenLambda4(p)
    }

    /**
     * LazyItemScope receivers mean these bodies run as lazy list items, composed only near the
     * visible area.
     */
    internal val lambda_5: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda5()
    }

    internal val lambda_6: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda6()
    }

    internal val lambda_7: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda7()
    }

    internal val lambda_8: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda8()
    }

    internal val lambda_9: (@Composable LazyItemScope.() -> Unit) = {
        BloodDonorsPageScreenLambda9()
    }

    internal val lambda_10: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda10()
    }

    internal val lambda_11: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda11()
    }

    internal val lambda_12: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda12()
    }

    internal val lambda_13: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda13()
    }

    internal val lambda_14: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda14()
    }

    /**
     * Bold brand colour sets the retry label apart from the plainer submit and cancel labels.
     */
    internal val lambda_15: (@Composable RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.donors_try_again),
            color = DonorsBrand,
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambda_16: (@Composable RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.donors_submit_report),
            color = DonorsBrand
        )
    }

    /**
     * No colour is given, so the text takes the content colour of the enclosing slot.
     */
    internal val lambda_17: (@Composable RowScope.() -> Unit) = {
        Text(stringResource(R.string.donors_cancel))
    }

    internal val lambda_18: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda18()
    }

    internal val lambda_19: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda19()
    }

    internal val lambda_20: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda20()
    }

    internal val lambda_21: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda21()
    }

    internal val lambda_22: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda22()
    }

    internal val lambda_23: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda23()
    }

    internal val lambda_24: (@Composable RowScope.() -> Unit) = {
        BloodDonorsPageScreenLambda24()
    }

    internal val lambda_25: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda25()
    }

    internal val lambda_26: (@Composable () -> Unit) = {
        BloodDonorsPageScreenLambda26()
    }
}
