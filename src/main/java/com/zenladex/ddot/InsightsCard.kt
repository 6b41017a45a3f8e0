/*
 * Renders two glucose cards from one HomeInsightsCardState: InsightsCard for the 14-day summary
 * and InsightsTrendsCard for per-day time-in-range bars. InsightsStat and homeInsightMessageText
 * are private helpers of the summary card, while the trends card keeps its own range choice in
 * remembered state. Both cards read only the state they are given and write nothing back, apart
 * from the range selection and the onEnterDiet click.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal val InsightsInk = Color(0xFF1A1D24)
internal val InsightsMuted = Color(0xFF737986)
internal val InsightsRed = Color(0xFFE53935)
internal val InsightsGreen = Color(0xFF1AC08D)

/** The 14-day glucose summary: average, time in range on its scale, estimated HbA1c and messages. */
@Composable
fun InsightsCard(
    state: HomeInsightsCardState,
    modifier: Modifier = Modifier,
) {
    // The summary may be null; each stat then falls back to "--" on its own instead of the whole
    // card being hidden.
    val summary = state.summary14d
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.home_insights_title), color = InsightsInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // toInt() truncates, so an average of 142.8 shows as "142 mg/dL".
            InsightsStat(stringResource(R.string.home_insights_metric_avg), summary?.let { "${it.avgGlucose.toInt()} mg/dL" } ?: "--", Modifier.weight(1f))
            // The value colour follows state.tirIsLow, not the shown percent, and the percent is
            // truncated: 69.9 shows "69%".
            InsightsStat(
                stringResource(R.string.home_insights_tir),
                summary?.let { "${it.timeInRangePercent.toInt()}%" } ?: "--",
                Modifier.weight(1f),
                if (state.tirIsLow) InsightsRed else InsightsGreen,
            )
            // Zero stands in for both a missing summary and a missing estimate, and any value that
            // is not positive shows "--". Locale.US keeps the decimal point a dot, so 6.84 gives
            // "6.8%". The status line is still computed from the same value even when "--" is
            // shown.
            val a1c = summary?.estimatedHba1c ?: 0.0
            InsightsStat(
                stringResource(R.string.home_insights_metric_hba1c),
                if (a1c > 0.0) String.format(Locale.US, "%.1f%%", a1c) else "--",
                Modifier.weight(1f),
                sub = localizeHba1cStatus(hba1cStatusLabel(a1c)),
            )
        }
        // The scale gets no card state here, so the summary does not change how it is drawn.
        Canvas(Modifier.fillMaxWidth().height(8.dp), onDraw = TirScaleDrawer)
        // The risk banner uses the 30-day summary, unlike the 14-day stats above, and is left out
        // when no band is returned.
        diabetesRiskBand(state.summary30d)?.let {
            Text(stringResource(R.string.home_insights_risk_banner, localizeInsightsRiskBand(it)), color = InsightsMuted, fontSize = 13.sp)
        }
        // One bulleted line per message key, in the order the generator returns them.
        generateHomeInsightMessages(state).forEach {
            Text("• ${homeInsightMessageText(it)}", color = InsightsInk, fontSize = 14.sp)
        }
        Text(localizeInsightsFoodHelp(state), color = InsightsMuted, fontSize = 13.sp)
    }
}

/**
 * The caller passes the width weight, so the three stats split the row equally. The optional sub
 * line is omitted when null.
 */
@Composable
private fun InsightsStat(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = InsightsInk,
    sub: String? = null,
) {
    Column(modifier) {
        Text(label, color = InsightsMuted, fontSize = 12.sp)
        Text(value, color = valueColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        sub?.let { Text(it, color = InsightsMuted, fontSize = 12.sp) }
    }
}

/**
 * The when is an expression over the enum, so a new HomeInsightMessageKey will not compile until
 * it gets a string here.
 */
@Composable
private fun homeInsightMessageText(key: HomeInsightMessageKey): String = stringResource(when (key) {
    HomeInsightMessageKey.GreatJob -> R.string.home_insights_msg_great_job
    HomeInsightMessageKey.Hba1cHigh -> R.string.home_insights_msg_hba1c_high
    HomeInsightMessageKey.ReadsLow -> R.string.home_insights_msg_reads_low
    HomeInsightMessageKey.SpikeHigh -> R.string.home_insights_msg_spike_high
    HomeInsightMessageKey.SpikeLow -> R.string.home_insights_msg_spike_low
    HomeInsightMessageKey.Last14dTirLow -> R.string.home_insights_msg_tir_low
    HomeInsightMessageKey.HighNow -> R.string.home_insights_msg_high_now
    HomeInsightMessageKey.LowNow -> R.string.home_insights_msg_low_now
    HomeInsightMessageKey.Neutral -> R.string.home_insights_msg_neutral
})

/** Daily time in range as bars over 14 or 30 days; a day of 70% or more is good (green). */
@Composable
fun InsightsTrendsCard(
    state: HomeInsightsCardState,
    modifier: Modifier = Modifier,
    onEnterDiet: () -> Unit = InsightsTrendsCardNoOp,
) {
    // The range lives only in remembered state. It starts at 14 days and goes back to that when
    // the card leaves composition.
    val chartRange = remember { mutableStateOf(InsightsTrendsRange.D14) }
    // Remembered once and bound to the same state object, so tapping a range label updates
    // chartRange and recomposes the bars.
    val onRangeSelected = remember { TrendsRangeSelector(chartRange) }
    val marks = if (chartRange.value == InsightsTrendsRange.D14) state.dayMarks14d else state.dayMarks30d
    // Only the day of the year is compared below, not the year.
    val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    // Remembered so the formatter is built once. Pattern "d" gives the unpadded day of the month,
    // e.g. "5".
    val labelFormat = remember { SimpleDateFormat("d", Locale.US) }
    // A missing tirPercent becomes 0 and a null isGood counts as not good. hasData decides
    // separately whether the bar is drawn as data.
    val bars = marks.map { mark ->
        InsightsTrendBarItem(
            dayStartMillis = mark.dayStartMillis,
            value = (mark.tirPercent ?: 0.0).toFloat(),
            hasData = mark.hasData,
            isGood = mark.isGood == true,
            label = labelFormat.format(mark.dayStartMillis),
            isToday = Calendar.getInstance().apply { timeInMillis = mark.dayStartMillis }
                .get(Calendar.DAY_OF_YEAR) == today,
        )
    }
    // The whole card is clickable and runs onEnterDiet, which does nothing by default.
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(24.dp))
            .clickable(onClick = onEnterDiet)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.home_insights_trends_title),
                modifier = Modifier.weight(1f),
                color = InsightsInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Range labels appear in enum order, and the active one is bold in the darker colour.
            InsightsTrendsRange.entries.forEach { range ->
                Text(
                    range.label,
                    modifier = Modifier
                        .clickable { onRangeSelected(range) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = if (range == chartRange.value) InsightsInk else InsightsMuted,
                    fontWeight = if (range == chartRange.value) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 13.sp,
                )
            }
        }
        Text(stringResource(R.string.home_insights_tir_days), color = InsightsMuted, fontSize = 13.sp)
        // Bars are bottom-aligned in an 80 dp row and share its width equally.
        Row(
            modifier = Modifier.fillMaxWidth().height(80.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The height fraction is the percent over 100, with a floor of 0.04 so even an empty
            // day leaves a visible stub. For example, 55% gives 44 dp and 2% is raised to 3.2 dp.
            bars.forEach { bar ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(if (bar.hasData) (bar.value / 100f).coerceAtLeast(0.04f) else 0.04f)
                        .background(
                            when {
                                // No-data is checked first, so such a day is grey whatever isGood
                                // says.
                                !bar.hasData -> InsightsMuted.copy(alpha = 0.2f)
                                bar.isGood -> InsightsGreen
                                else -> InsightsRed
                            },
                            RoundedCornerShape(3.dp),
                        ),
                )
            }
        }
        // Shows today's label and truncated percent only when today's bar has data; otherwise no
        // line is shown.
        bars.lastOrNull { it.isToday && it.hasData }?.let {
            Text(stringResource(R.string.home_insights_today, it.label, it.value.toInt()), color = InsightsMuted, fontSize = 12.sp)
        }
    }
}
