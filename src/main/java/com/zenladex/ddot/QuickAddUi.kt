/*
 * Builds and draws the quick-add menu. buildQuickAddSections turns QuickAddAction values into
 * three titled sections of row models. Each row holds a localized title and subtitle, an icon
 * resource and a click lambda that passes its action to the caller's onSelect. QuickAddSectionCard
 * draws a section header above a card of QuickAddRow entries, and each row calls that lambda when
 * tapped. toHomeQuickSheet then maps the chosen action to the HomeQuickSheet that handles it.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by the card and row composables: QuickAddText colours titles, QuickAddMuted
 * colours subtitles, QuickAddBlue fills the round add button and tints its shadow, and
 * QuickAddIconBox sits behind each icon.
 */
val QuickAddBackground = Color(0xFFF0F5FA)
val QuickAddBlue = Color(0xFF087BAC)
val QuickAddText = Color(0xFF1A1C24)
val QuickAddMuted = Color(0xFF737A8A)
val QuickAddIconBox = Color(0xFFF2F7FC)

/**
 * This when is an expression with no else branch, so it must cover every QuickAddAction value, and
 * a new value fails to compile until it is mapped here. Most names match one to one, but
 * Medication maps to AddMedication.
 */
fun QuickAddAction.toHomeQuickSheet(): HomeQuickSheet = when (this) {
    QuickAddAction.Calibration -> HomeQuickSheet.Calibration
    QuickAddAction.Insulin -> HomeQuickSheet.Insulin
    QuickAddAction.Medication -> HomeQuickSheet.AddMedication
    QuickAddAction.Diet -> HomeQuickSheet.Diet
    QuickAddAction.Exercise -> HomeQuickSheet.Exercise
    QuickAddAction.Bmi -> HomeQuickSheet.Bmi
    QuickAddAction.BloodPressure -> HomeQuickSheet.BloodPressure
    QuickAddAction.BowelMovement -> HomeQuickSheet.BowelMovement
    QuickAddAction.Urine -> HomeQuickSheet.Urine
    QuickAddAction.Mood -> HomeQuickSheet.Mood
    QuickAddAction.Sleep -> HomeQuickSheet.Sleep
    QuickAddAction.Symptoms -> HomeQuickSheet.Symptoms
    QuickAddAction.Menstrual -> HomeQuickSheet.Menstrual
    QuickAddAction.Recovery -> HomeQuickSheet.Recovery
}

@Composable
fun buildQuickAddSections(
    includeMenstrual: Boolean,
    onSelect: (QuickAddAction) -> Unit,
): List<QuickAddSectionUi> {
    // Wellness is built apart with listOfNotNull so that Menstrual can be dropped. With
    // includeMenstrual false the null is filtered out, leaving 6 items with Recovery right after
    // Symptoms. With it true there are 7 items, and Menstrual sits between Symptoms and Recovery.
    val wellnessItems = listOfNotNull(
        item(QuickAddAction.BowelMovement, R.drawable.bowel_movement_icon, onSelect),
        item(QuickAddAction.Urine, R.drawable.urine_icon, onSelect),
        item(QuickAddAction.Mood, R.drawable.mood_icon, onSelect),
        item(QuickAddAction.Sleep, R.drawable.sleep_icon, onSelect),
        item(QuickAddAction.Symptoms, R.drawable.symptoms_icon, onSelect),
        if (includeMenstrual) {
            item(QuickAddAction.Menstrual, R.drawable.menstrual_icon, onSelect)
        } else {
            null
        },
        item(QuickAddAction.Recovery, R.drawable.recovery_day_icon, onSelect),
    )
    return listOf(
        QuickAddSectionUi(
            title = stringResource(R.string.add_section_glucose_title),
            subtitle = stringResource(R.string.add_section_glucose_sub),
            items = listOf(
                item(
                    action = QuickAddAction.Calibration,
                    iconRes = R.drawable.fingerstick_icon,
                    onSelect = onSelect,
                ),
                item(
                    action = QuickAddAction.Insulin,
                    iconRes = R.drawable.insulin_img,
                    onSelect = onSelect,
                ),
                item(
                    action = QuickAddAction.Medication,
                    iconRes = R.drawable.medication_img,
                    onSelect = onSelect,
                ),
            ),
        ),
        QuickAddSectionUi(
            title = stringResource(R.string.add_section_fuel_title),
            subtitle = stringResource(R.string.add_section_fuel_sub),
            items = listOf(
                item(
                    action = QuickAddAction.Diet,
                    iconRes = R.drawable.diet_img,
                    onSelect = onSelect,
                ),
                item(
                    action = QuickAddAction.Exercise,
                    iconRes = R.drawable.excercise_img,
                    onSelect = onSelect,
                ),
                item(
                    action = QuickAddAction.Bmi,
                    iconRes = R.drawable.bmi_icon,
                    onSelect = onSelect,
                ),
                item(
                    action = QuickAddAction.BloodPressure,
                    iconRes = R.drawable.blood_pressure_icon,
                    onSelect = onSelect,
                ),
            ),
        ),
        QuickAddSectionUi(
            title = stringResource(R.string.add_section_wellness_title),
            subtitle = stringResource(R.string.add_section_wellness_sub),
            items = wellnessItems,
        ),
    )
}

/**
 * Resolves both strings here, so QuickAddItemUi holds plain text rather than resource ids. The
 * onClick lambda captures this call's action, so each row reports its own action to the one shared
 * onSelect. For example, tapping the Urine row calls onSelect(QuickAddAction.Urine).
 */
@Composable
private fun item(
    action: QuickAddAction,
    iconRes: Int,
    onSelect: (QuickAddAction) -> Unit,
): QuickAddItemUi = QuickAddItemUi(
    action = action,
    title = action.localizedTitle(),
    subtitle = action.localizedSubtitle(),
    imageRes = iconRes,
    onClick = { onSelect(action) },
)

/**
 * Exhaustive when over QuickAddAction, so a new action needs a title resource here before the code
 * compiles. Only one branch runs per call, so stringResource is called once per item.
 */
@Composable
private fun QuickAddAction.localizedTitle(): String = when (this) {
    QuickAddAction.Calibration -> stringResource(R.string.add_item_calibration_title)
    QuickAddAction.Insulin -> stringResource(R.string.add_item_insulin_title)
    QuickAddAction.Medication -> stringResource(R.string.add_item_medication_title)
    QuickAddAction.Diet -> stringResource(R.string.add_item_diet_title)
    QuickAddAction.Exercise -> stringResource(R.string.add_item_exercise_title)
    QuickAddAction.Bmi -> stringResource(R.string.add_item_bmi_title)
    QuickAddAction.BloodPressure -> stringResource(R.string.add_item_bp_title)
    QuickAddAction.BowelMovement -> stringResource(R.string.add_item_bowel_title)
    QuickAddAction.Urine -> stringResource(R.string.add_item_urine_title)
    QuickAddAction.Mood -> stringResource(R.string.add_item_mood_title)
    QuickAddAction.Sleep -> stringResource(R.string.add_item_sleep_title)
    QuickAddAction.Symptoms -> stringResource(R.string.add_item_symptoms_title)
    QuickAddAction.Menstrual -> stringResource(R.string.add_item_menstrual_title)
    QuickAddAction.Recovery -> stringResource(R.string.add_item_recovery_title)
}

/**
 * Subtitle counterpart of localizedTitle, with the same exhaustiveness rule. A new action needs a
 * branch in both functions and in toHomeQuickSheet.
 */
@Composable
private fun QuickAddAction.localizedSubtitle(): String = when (this) {
    QuickAddAction.Calibration -> stringResource(R.string.add_item_calibration_sub)
    QuickAddAction.Insulin -> stringResource(R.string.add_item_insulin_sub)
    QuickAddAction.Medication -> stringResource(R.string.add_item_medication_sub)
    QuickAddAction.Diet -> stringResource(R.string.add_item_diet_sub)
    QuickAddAction.Exercise -> stringResource(R.string.add_item_exercise_sub)
    QuickAddAction.Bmi -> stringResource(R.string.add_item_bmi_sub)
    QuickAddAction.BloodPressure -> stringResource(R.string.add_item_bp_sub)
    QuickAddAction.BowelMovement -> stringResource(R.string.add_item_bowel_sub)
    QuickAddAction.Urine -> stringResource(R.string.add_item_urine_sub)
    QuickAddAction.Mood -> stringResource(R.string.add_item_mood_sub)
    QuickAddAction.Sleep -> stringResource(R.string.add_item_sleep_sub)
    QuickAddAction.Symptoms -> stringResource(R.string.add_item_symptoms_sub)
    QuickAddAction.Menstrual -> stringResource(R.string.add_item_menstrual_sub)
    QuickAddAction.Recovery -> stringResource(R.string.add_item_recovery_sub)
}

/**
 * Draws the section's title and subtitle, each cut to one line with an ellipsis, 12dp above a
 * white rounded card that lists the rows in list order.
 */
@Composable
fun QuickAddSectionCard(section: QuickAddSectionUi) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(
            modifier = Modifier.padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = section.title,
                color = QuickAddText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = section.subtitle,
                color = QuickAddMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        ) {
            Column {
                // Each row is followed by a divider except the last, because the check is index <
                // lastIndex. For 3 items, dividers come after index 0 and 1, 2 in all. An empty
                // list has lastIndex -1, so the loop draws nothing and the card is left empty.
                section.items.forEachIndexed { index, item ->
                    QuickAddRow(item = item)
                    if (index < section.items.lastIndex) {
                        // The 78dp start inset comes from the row layout: 14dp of padding plus the
                        // 52dp icon box ends at 66dp, and the text starts at 80dp after the 14dp
                        // gap. The divider therefore begins past the icon and runs under the text
                        // column.
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 78.dp),
                            thickness = 0.5.dp,
                            color = Color(0xFFE5E7EB),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun QuickAddRow(item: QuickAddItemUi) {
    // clickable comes before padding in the modifier chain, so the padding is inside the touch
    // target and ripple, and a tap anywhere across the full-width row calls item.onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = item.onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A 52dp tinted tile with the 36dp image centred leaves an 8dp margin on each side.
        // ContentScale.Crop fills the whole 36dp square, and the clip rounds its corners to 10dp.
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(QuickAddIconBox, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Using the title as contentDescription lets screen readers announce the icon with the
            // row's name.
            Image(
                painter = painterResource(id = item.imageRes),
                contentDescription = item.title,
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        // weight(1f) gives the text whatever width is left after the 52dp tile, the 36dp button
        // and two 14dp gaps. Long titles wrap to at most 2 lines and then ellipsize instead of
        // pushing the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = item.title,
                color = QuickAddText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.subtitle,
                color = QuickAddMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Order matters in this chain. shadow comes before clip, so the tinted circular shadow is
        // drawn outside the clipped area. clip comes before background and clickable, so both the
        // blue fill and the ripple are round. This button calls the same item.onClick as its
        // parent row, so tapping it reports the same action.
        Box(
            modifier = Modifier
                .size(36.dp)
                .shadow(
                    elevation = 6.dp,
                    shape = CircleShape,
                    ambientColor = QuickAddBlue.copy(alpha = 0.28f),
                    spotColor = QuickAddBlue.copy(alpha = 0.28f),
                )
                .clip(CircleShape)
                .background(QuickAddBlue)
                .clickable(onClick = item.onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The description is formatted with the item's title, so each add button is announced
            // by name rather than as an unlabeled icon.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(R.string.add_cd_item, item.title),
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
    }
}
