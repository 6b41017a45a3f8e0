/*
 * Builds the body of the menstrual wellness card as a row of three tiles showing period status,
 * flow and pain level from the latest record. It returns a composable lambda with a ColumnScope
 * receiver, so the caller must invoke it inside a Column. Missing values show as a dash.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Returning a lambda means the string lookups run only when the caller invokes it during
 * composition. A null record makes flow and pain show a dash, and passes null to
 * localizePeriodStarted.
 */
internal fun WellnessMenstrualCardContent(
    latest: MenstrualWellnessRecordCardUi?,
): @Composable (ColumnScope.() -> Unit) = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Every tile uses weight(1f), so the three tiles split the row width
                        // equally, with 8dp gaps between them.
                        WellnessMetricTile(
                            label = stringResource(R.string.wellness_menstrual_period),
                            value = localizePeriodStarted(latest?.periodStarted),
                            unit = stringResource(R.string.wellness_menstrual_status),
                            tint = WellnessMenstrual,
                            modifier = Modifier.weight(1f),
                        )
                        // A label such as "Very Heavy" becomes the id "very_heavy", and the raw
                        // label is passed alongside it. Locale.US keeps the lowercasing the same
                        // on every device locale.
                        WellnessMetricTile(
                            label = stringResource(R.string.wellness_menstrual_flow),
                            value = latest?.flowLabel?.takeIf { it.isNotBlank() }
                                ?.let { raw ->
                                    // Option ids are the lower-cased label with spaces as underscores
                                    localizeWellnessOptionLabel(
                                        raw.lowercase(Locale.US).replace(' ', '_'),
                                        raw,
                                    )
                                }
                                ?: "—",
                            unit = stringResource(R.string.wellness_menstrual_intensity),
                            tint = WellnessMenstrual,
                            modifier = Modifier.weight(1f),
                        )
                        // The pain level is shown as its raw number, without locale formatting.
                        WellnessMetricTile(
                            label = stringResource(R.string.wellness_menstrual_pain),
                            value = latest?.painLevel?.toString() ?: "—",
                            unit = stringResource(R.string.wellness_menstrual_level),
                            tint = WellnessInk,
                            modifier = Modifier.weight(1f),
                        )
                    }
            }
