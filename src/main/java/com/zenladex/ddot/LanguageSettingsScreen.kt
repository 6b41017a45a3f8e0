/*
 * Builds the language settings screen from parts shared with other settings pages. SettingsPage
 * supplies the back arrow and title, LanguageOptionsContent edits a selection held in state, and
 * LanguageConfirmClick acts on that state when Continue is tapped. The saved language is read once
 * in an effect after the first frame. SelectableRow is a generic radio-style row that takes its
 * title, subtitle, selection and click from the caller.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

internal val SettingsPageBg = Color(0xFFF2F5FA)
internal val SettingsBlue = Color(0xFF0A6BA3)

/**
 * The Profile tab's language setting: the saved language is preselected, and Continue stores the
 * choice, applies the locale and goes back.
 */
@Composable
fun LanguageSettingsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the context, so a new context gets a new prefs object.
    val prefs = remember(context) { DdotPrefs(context) }
    val scope = rememberCoroutineScope()
    // Shows English until the saved value arrives, and stays English if nothing is saved.
    val selectedLanguage = remember { mutableStateOf(LanguageOption.English) }
    // Runs once per prefs instance, so a choice the user makes afterwards is not overwritten by
    // this load.
    LaunchedEffect(prefs) {
        prefs.getSelectedLanguageSync()?.let { selectedLanguage.value = it }
    }

    // Back pops one entry and ignores whether anything was popped.
    SettingsPage(
        title = stringResource(R.string.profile_menu_language),
        onBack = { navController.popBackStack() },
        modifier = modifier
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // The options write the user's pick into selectedLanguage.
            Column { LanguageOptionsContent(selectedLanguage) }
        }
        Spacer(Modifier.height(24.dp))
        // The click handler is given the state holder itself rather than its current value,
        // together with the scope, prefs and navController it needs to save and leave.
        Button(
            onClick = LanguageConfirmClick(scope, prefs, navController, selectedLanguage),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SettingsBlue),
            content = LanguageContinueButtonContent.content
        )
    }
}

/** A settings page: a back arrow and title above the given content. */
@Composable
internal fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The content goes directly under the header without its own scroll, so a long list must
    // supply its own scrolling.
    Column(modifier = modifier.fillMaxSize().background(SettingsPageBg)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon sits inside a 36 dp box so the tap area is larger than the glyph.
            Box(modifier = Modifier.size(36.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
            }
            Text(title, modifier = Modifier.padding(start = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** A tappable row with a title, a subtitle and a radio mark showing whether it is the chosen one. */
@Composable
internal fun SelectableRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the padded edges of the row also respond to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted text column takes the remaining width, which keeps the radio mark at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = ProfileTextSecondary, fontSize = 13.sp)
        }
        RadioIndicator(isSelected = selected)
    }
}
