/*
 * Renders a language picker and, on Continue, persists and applies the chosen language before
 * moving to the welcome route. LanguageSelectionScreen reads the saved language from DdotPrefs and
 * passes it to LanguageSelectionContent as a starting value. LanguageSelectionContent owns the
 * in-progress choice and lays out a scrollable two-by-two grid of LanguageOptionCard items, with a
 * Continue button pinned at the bottom. Each card draws its own RadioIndicator from a boolean, and
 * sends taps back through a callback that updates the shared selection. Only the Continue button
 * reports the selection upward.
 */
package com.zenladex.ddot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * File-private palette written as opaque ARGB literals; the composables below refer to these names
 * instead of inline colour values.
 */
private val GradientTop = Color(0xFFEEF4FF)
private val GradientBottom = Color(0xFFFAFCFF)
private val CardBorder = Color(0xFFE3E3E6)
private val RadioUnselected = Color(0xFFD4D4D4)
private val RadioBlue = Color(0xFF0A66C2)
private val TitleColor = Color(0xFF293033)
private val PrimaryText = Color(0xFF40454F)
private val SecondaryText = Color(0xFF4F545C)
private val ContinueBlue = Color(0xFF0A6BA3)

/**
 * Language selection screen. Starts from the saved language; on continue it saves the choice,
 * applies the locale and navigates to the welcome screen.
 */
@Composable
fun LanguageSelectionScreen(
    navController: NavHostController,
    prefs: DdotPrefs,
    modifier: Modifier = Modifier
) {
    // Until the preference flow emits, the value is null, so the first frames show English; when
    // the stored value arrives, initial changes and the keyed rememberSaveable below resets the
    // selection to it.
    val savedLanguage by prefs.selectedLanguage.collectAsState(initial = null)
    val initialLanguage = savedLanguage ?: LanguageOption.English
    // The scope is bound to this composition, so the save-and-navigate coroutine is cancelled if
    // the screen leaves composition before it finishes.
    val scope = rememberCoroutineScope()

    LanguageSelectionContent(
        initial = initialLanguage,
        onContinue = { selected ->
            scope.launch {
                // These steps run one after another in a single coroutine, so navigation starts
                // only after saveLanguage and AppLocale.apply have both returned.
                prefs.saveLanguage(selected)
                AppLocale.apply(selected)
                // Drop the language screen from the back stack
                navController.navigate("Welcome") {
                    // inclusive = true removes the LanguageSelection entry itself, together with
                    // anything above it, so pressing back on Welcome does not come back here.
                    popUpTo("LanguageSelection") { inclusive = true }
                }
            }
        },
        modifier = modifier
    )
}

/**
 * Layout for the language picker; keeps the current choice until Continue is pressed.
 */
@Composable
fun LanguageSelectionContent(
    initial: LanguageOption,
    onContinue: (LanguageOption) -> Unit,
    modifier: Modifier = Modifier
) {
    // The initial value is read when this state is first created and again whenever initial
    // changes, such as when the saved language loads. rememberSaveable keeps the choice across
    // configuration changes until Continue is pressed.
    var selected by rememberSaveable(initial) {
        mutableStateOf(initial)
    }
    val scrollState = rememberScrollState()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    listOf(GradientTop, GradientBottom)
                )
            )
    ) {
        // The 96dp bottom padding equals the 56dp button plus the 40dp spacer under it, so the
        // last row of cards can scroll clear of the overlaid button.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 96.dp)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(60.dp))
            Image(
                painter = painterResource(id = R.drawable.ddot_logo),
                contentDescription = stringResource(R.string.cd_logo),
                modifier = Modifier.size(width = 151.dp, height = 140.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = stringResource(R.string.language_title),
                modifier = Modifier
                    .padding(top = 40.dp, bottom = 32.dp),
                color = TitleColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            // With the default 175dp cards and 16dp gaps, each row is 175 + 16 + 175 = 366dp wide,
            // plus 16dp of padding on each side.
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A card is highlighted only when selected equals its own option; a tap only
                    // changes local state, and nothing is saved until Continue.
                    LanguageOptionCard(
                        language = LanguageOption.English,
                        isSelected = selected == LanguageOption.English,
                        onClick = { selected = LanguageOption.English }
                    )
                    LanguageOptionCard(
                        language = LanguageOption.Hindi,
                        isSelected = selected == LanguageOption.Hindi,
                        onClick = { selected = LanguageOption.Hindi }
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    LanguageOptionCard(
                        language = LanguageOption.Kannada,
                        isSelected = selected == LanguageOption.Kannada,
                        onClick = { selected = LanguageOption.Kannada }
                    )
                    LanguageOptionCard(
                        language = LanguageOption.Telugu,
                        isSelected = selected == LanguageOption.Telugu,
                        onClick = { selected = LanguageOption.Telugu }
                    )
                }
            }
        }

        // This column is a later child of the Box, so it is drawn over the scrolling column,
        // aligned to the bottom, and does not move when the content scrolls.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            Button(
                onClick = { onContinue(selected) },
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ContinueBlue)
            ) {
                Text(
                    text = stringResource(R.string.continue_button),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Keeps the button 40dp above the bottom edge; if this height or the button height
            // changes, the 96dp padding on the scroll column must change with it.
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

/**
 * Card that highlights a selectable language option.
 */
@Composable
fun LanguageOptionCard(
    language: LanguageOption,
    isSelected: Boolean,
    onClick: () -> Unit,
    width: Dp = 175.dp,
    height: Dp = 100.7.dp
) {
    // The same shape is used for clip and border, so the white fill, the outline and the click
    // ripple all follow the 12dp rounded corners.
    val shape = RoundedCornerShape(12.dp)
    // The modifier order matters. clickable comes after clip, so the ripple is clipped, and
    // padding comes after clickable, so the 16dp inset is part of the tappable area.
    Box(
        modifier = Modifier
            .size(width = width, height = height)
            .clip(shape)
            .background(Color.White)
            .border(BorderStroke(0.5.dp, CardBorder), shape)
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        // SpaceBetween places the text column at the start and the radio indicator at the far end
        // of the card.
        Row(
            modifier = Modifier
                .fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = language.displayName,
                    color = PrimaryText,
                    fontSize = 17.4.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = language.subtitle,
                    color = SecondaryText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Draws the radio from the same isSelected flag, so the card and the indicator cannot
            // disagree.
            RadioIndicator(isSelected = isSelected)
        }
    }
}

/**
 * Draws a circular radio button using plain boxes.
 */
@Composable
fun RadioIndicator(isSelected: Boolean) {
    // The outer 20dp box sets the indicator size, and its centre alignment places the inner dot in
    // the middle of the ring.
    Box(
        modifier = Modifier.size(20.dp),
        contentAlignment = Alignment.Center
    ) {
        // The ring fills the full 20dp and is always drawn; only its colour depends on the
        // selection.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(
                    width = 1.dp,
                    color = if (isSelected) RadioBlue else RadioUnselected,
                    shape = CircleShape
                )
        )
        // The 10dp dot is half the ring's diameter and is composed only when selected, so an
        // unselected indicator is an empty ring.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(RadioBlue, shape = CircleShape)
            )
        }
    }
}

/**
 * Previews the stateless content with English and a no-op callback, so it needs no DdotPrefs,
 * navigation controller or coroutine scope.
 */
@Preview(showBackground = true)
@Composable
fun LanguageSelectionScreenPreview() {
    MaterialTheme {
        LanguageSelectionContent(
            initial = LanguageOption.English,
            onContinue = {}
        )
    }
}
