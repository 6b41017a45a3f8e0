/*
 * Builds the wellness page's Compose cards. Each public card takes a card state, usually a loading
 * flag, and callbacks, where onLog is the entry into logging. Blood pressure and BMI pass their
 * state straight to a shared dashboard card. Sleep, urine, bowel, symptoms, mood and recovery
 * first convert their state with a to…DashboardState extension. The menstrual card builds its own
 * layout by nesting the private hero card and its action row inside WellnessFlatSection. The
 * colour constants below are the palette these pieces share.
 */
package com.zenladex.ddot

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only WellnessInk and WellnessMenstrual are internal and so visible across the module; the other
 * colours are private to this file.
 */
internal val WellnessInk = Color(0xFF1A1D24)
private val WellnessMuted = Color(0xFF737986)
private val WellnessPrimary = Color(0xFF0A6BA3)
private val WellnessTileBg = Color(0xFFF7F7F7)
internal val WellnessMenstrual = Color(0xFFEB850F)

/**
 * Thin composable wrapper, so the subtitle text is resolved during composition from the count of
 * logs in the last 24 hours.
 */
@Composable
private fun wellnessLogSubtitle(twentyFourHourLogCount: Int): String =
    localizeWellnessLogs24h(twentyFourHourLogCount)

/**
 * Full-width white column with 18dp padding on every side. Callers put their content in its
 * ColumnScope, so children stack vertically.
 */
@Composable
fun WellnessFlatSection(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 18.dp),
        content = content
    )
}

/**
 * Text column overlapping a decorative image that is pinned to the top-end corner. The column's
 * end padding is 55% of the image width, so text may run over the image's leftmost 45%. With the
 * default 120dp width that padding is 66dp. Below 360dp of available width the image shrinks to
 * 102dp and the padding to 56.1dp.
 */
@Composable
private fun WellnessHeroDashboardCard(
    title: String,
    subtitle: String,
    @DrawableRes heroImageRes: Int,
    actionTitle: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    heroWidth: Dp = 120.dp,
    heroHeight: Dp = 150.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // BoxWithConstraints exposes maxWidth from the incoming constraints, and that value drives the
    // narrow-screen scaling below.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Shrink the hero image on narrow screens.
        val effectiveWidth = if (maxWidth < 360.dp) heroWidth * 0.85f else heroWidth
        val effectiveHeight = if (maxWidth < 360.dp) heroHeight * 0.85f else heroHeight
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The offset moves the drawn image 8dp right and 4dp up without changing its measured
            // slot, so it can spill past the box edge. The null contentDescription marks the image
            // as decorative.
            Image(
                painter = painterResource(heroImageRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .width(effectiveWidth)
                    .height(effectiveHeight)
                    .offset(x = 8.dp, y = (-4).dp),
                contentScale = ContentScale.Fit,
            )
            // The column is declared after the image, so it draws on top of it wherever the two
            // overlap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = effectiveWidth * 0.55f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is clipped to one line with an ellipsis, while the subtitle below has
                // no line limit and wraps.
                Text(
                    text = title,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = WellnessInk,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = WellnessMuted,
                )
                // While loading, a 24dp spinner replaces the caller's content. The action row
                // below is still composed and stays clickable.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(vertical = 12.dp)
                            .size(24.dp),
                        strokeWidth = 2.dp,
                        color = WellnessPrimary
                    )
                } else {
                    content()
                }
                // This 14dp gap, added to the subtitle's 14dp bottom padding, frames the content
                // between equal margins.
                Spacer(modifier = Modifier.height(14.dp))
                WellnessActionRow(title = actionTitle, onClick = onAction)
            }
        }
    }
}

/**
 * Grey rounded tile stacking a label, a value and a unit. The tint colours only the value; only
 * the label is limited to one ellipsized line.
 */
@Composable
internal fun WellnessMetricTile(
    label: String,
    value: String,
    unit: String,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(WellnessTileBg)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, fontSize = 11.sp, color = WellnessMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, modifier = Modifier.padding(top = 2.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = tint)
        Text(unit, fontSize = 11.sp, color = WellnessMuted)
    }
}

/**
 * Pill-shaped row with a plus icon and a title. Clipping comes before clickable so the ripple
 * follows the 14dp rounded corners. Padding comes after clickable, so the padded area is part of
 * the touch target.
 */
@Composable
private fun WellnessActionRow(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFEDF4FA))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = WellnessPrimary)
        Text(
            title,
            modifier = Modifier.padding(start = 8.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = WellnessPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Adapter that maps onLog to the dashboard card's onUpdate. A null onOpenDetail is passed through
 * unchanged.
 */
@Composable
fun WellnessBloodPressureCard(
    state: HomeBloodPressureCardState,
    onLog: () -> Unit,
    isLoading: Boolean = false,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    BloodPressureDashboardCard(
        state = state,
        isLoading = isLoading,
        onUpdate = onLog,
        onOpenDetail = onOpenDetail,
        modifier = modifier,
    )
}

/**
 * The sleep state is converted to the dashboard state on every recomposition of this card.
 */
@Composable
fun WellnessSleepCard(
    state: SleepWellnessCardState,
    isLoading: Boolean,
    onLog: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    SleepDashboardCard(
        state = state.toSleepDashboardState(),
        isLoading = isLoading,
        onLogSleep = onLog,
        onOpenDetail = onOpenDetail,
        modifier = modifier,
    )
}

/**
 * Unlike the other adapters, this one takes no loading flag and forwards the state without
 * converting it.
 */
@Composable
fun WellnessBmiCard(
    state: HomeBmiCardState,
    onLog: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    BmiDashboardCard(state = state, onUpdate = onLog, onOpenDetail = onOpenDetail, modifier = modifier)
}

@Composable
fun WellnessUrineCard(
    state: UrineWellnessCardState,
    isLoading: Boolean,
    onLog: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // A null onOpenDetail falls back to onLog, so the detail action opens logging. The sleep,
    // symptoms, mood, blood pressure and BMI cards pass null through instead.
    UrineDashboardCard(
        state = state.toUrineDashboardState(),
        isLoading = isLoading,
        onLogUrine = onLog,
        onOpenDetail = onOpenDetail ?: onLog,
        modifier = modifier,
    )
}

@Composable
fun WellnessBowelCard(
    state: StoolWellnessCardState,
    isLoading: Boolean,
    onLog: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Same fallback as the urine card: with no detail handler, the detail action calls onLog.
    BowelDashboardCard(
        state = state.toBowelDashboardState(),
        isLoading = isLoading,
        onLogBowel = onLog,
        onOpenDetail = onOpenDetail ?: onLog,
        modifier = modifier,
    )
}

@Composable
fun WellnessMenstrualCard(
    state: MenstrualWellnessCardState,
    isLoading: Boolean,
    onLog: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the first record card is shown, and latest is null when recordCards is empty.
    val latest = state.recordCards.firstOrNull()
    WellnessFlatSection(modifier = modifier) {
        WellnessHeroDashboardCard(
            title = stringResource(R.string.wellness_menstrual_title),
            subtitle = wellnessLogSubtitle(state.twentyFourHourLogCount),
            heroImageRes = R.drawable.mood_model,
            actionTitle = localizeWellnessActionTitle(state.actionTitle),
            onAction = onLog,
            isLoading = isLoading,
        ) {
            // The call returns a ColumnScope content lambda, which is invoked at once with the
            // hero column's scope as receiver.
            WellnessMenstrualCardContent(latest = latest)(this)
        }
    }
}

@Composable
fun WellnessSymptomsCard(
    state: SymptomsWellnessCardState,
    isLoading: Boolean,
    onLog: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    SymptomsDashboardCard(
        state = state.toSymptomsDashboardState(),
        isLoading = isLoading,
        onLogSymptoms = onLog,
        onOpenDetail = onOpenDetail,
        modifier = modifier,
    )
}

@Composable
fun WellnessMoodCard(
    state: MoodWellnessCardState,
    isLoading: Boolean,
    onLog: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val moodState = state.toMoodDashboardState()
    // Logging and editing a mood both go to the same onLog callback.
    MoodDashboardCard(
        state = moodState,
        isLoading = isLoading,
        onLogMood = onLog,
        onEdit = onLog,
        onOpenDetail = onOpenDetail,
        modifier = modifier,
    )
}

@Composable
fun WellnessRecoveryCard(
    state: RecoveryWellnessCardState,
    isLoading: Boolean,
    onLog: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // With no detail handler, the detail action calls onLog here as well.
    RecoveryDayDashboardCard(
        state = state.toRecoveryDayDashboardState(),
        isLoading = isLoading,
        onLogRecovery = onLog,
        onOpenDetail = onOpenDetail ?: onLog,
        modifier = modifier,
    )
}

@Composable
fun WellnessProfileHeadline(headline: ProfileHeadlineUi, modifier: Modifier = Modifier) {
    // orEmpty turns a null localization into an empty string, so the blank check below also covers
    // null.
    val text = localizeProfileHeadline(headline).orEmpty()
    // A null or blank headline renders nothing at all, including the white background and padding, so it
    // takes no vertical space.
    if (text.isBlank()) return
    // Uses the same white background and 18dp side inset as WellnessFlatSection, but only 8dp of
    // vertical padding.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        fontSize = 21.sp,
        fontWeight = FontWeight.Bold,
        color = WellnessInk,
    )
}
