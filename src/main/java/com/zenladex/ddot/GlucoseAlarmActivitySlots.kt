/*
 * Builds text-only row content for alarm buttons: snooze text comes from string resources,
 * turn-off text is fixed.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The alias below points to this same lambda, so both names render identical content.
 */
internal val GlucoseAlarmSnoozeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.alarm_snooze)) }

/**
 * Composable button content lambdas used by [GlucoseAlarmActivity].
 */
@Suppress("unused")
internal val glucoseAlarmSnoozeButtonLabel = GlucoseAlarmSnoozeLabel

@Suppress("unused")
internal val glucoseAlarmTurnOffButtonLabel: @Composable RowScope.() -> Unit = { Text("Turn Off") }
