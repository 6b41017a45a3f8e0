/*
 * Shows and edits the user's glucose alert settings, starting from the repository's cached copy
 * and replacing it with the server copy, which is fetched once when the screen is entered. The
 * settings object lives in one MutableState that every toggle handler and the save action receive.
 * The two thresholds are edited as separate text states so the fields can show partial input. A
 * failed fetch writes to an error state that the save action also receives, and that state is
 * shown above the save button. An isSaving flag, also handed to the save action, disables that
 * button and swaps its label.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.toDisplayMessage

/**
 * These colours are private to this file: the page background, the main text, the muted subtitle
 * text, and the accent used for the back arrow and the save button.
 */
private val AlertBg = Color(0xFFF2F5FA)
private val AlertText = Color(0xFF1A1A1A)
private val AlertMuted = Color(0xFF737B8C)
private val AlertBlue = Color(0xFF0A6BA3)

/** The user's glucose alert settings: the switches and the high and low thresholds. */
@Composable
fun AlertSettingsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the context, so the repository lookup is repeated only when the composition's
    // context changes, not on every recomposition.
    val repository = remember(context) { AlertSettingsRepository.get(context) }
    val scope = rememberCoroutineScope()
    // The stored copy shows at once; the server's replaces it when it arrives.
    val settings = remember { mutableStateOf(repository.cachedAlertSettings()) }
    // Thresholds are held as text, seeded from the cached settings, so a field can show what is
    // being typed, including an empty field, before it is a number.
    val highThresholdInput = remember { mutableStateOf(settings.value.highThreshold.toString()) }
    val lowThresholdInput = remember { mutableStateOf(settings.value.lowThreshold.toString()) }
    // Null means no error. The fetch failure handler writes here, and the save action is given
    // this same holder.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    // One holder per screen visit, remembered so that the silence-all toggle gets the same
    // instance on every recomposition.
    val silenceAllCascadeJob = remember { SilenceAllCascadeJobHolder() }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on
    // recomposition. On success it overwrites both the settings and the threshold texts, so digits
    // typed before the response arrives are replaced. On failure the cached values stay on screen.
    LaunchedEffect(Unit) {
        runCatching { repository.getAlertSettings() }
            .onSuccess {
                settings.value = it
                highThresholdInput.value = it.highThreshold.toString()
                lowThresholdInput.value = it.lowThreshold.toString()
            }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
    }

    // Reading the state here makes the screen recompose whenever a toggle or the fetch assigns new
    // settings.
    val current = settings.value
    // Remembered without keys, so the action is built once. It gets the MutableState holders
    // themselves rather than their current values.
    val onSave = remember {
        AlertSettingsSaveAction(
            scope, context, highThresholdInput, lowThresholdInput, settings, errorMessage, isSaving,
            repository, navController,
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AlertBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header has a 42 dp rounded back target that pops the navigation back stack, followed
        // by the title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .clickable { navController.popBackStack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = AlertBlue)
            }
            Spacer(modifier = Modifier.width(14.dp))
            Text(
                text = stringResource(R.string.profile_menu_alert_settings),
                color = AlertText,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Each toggle handler is remembered once and shares the same settings state, while the
        // checked value comes from the current snapshot.
        AlertToggleRow(ToggleRowState(stringResource(R.string.settings_alert_silence_all), stringResource(R.string.settings_alert_silence_all_sub),
            current.silenceAll, remember { SilenceAllToggle(silenceAllCascadeJob, scope, settings) }))
        AlertToggleRow(ToggleRowState(stringResource(R.string.settings_alert_high_title), stringResource(R.string.settings_alert_high_sub),
            current.highEnabled, remember { HighEnabledToggle(settings) }))
        // The high threshold field can be edited only while high alerts are on. When it is
        // disabled it keeps its text.
        ThresholdField(stringResource(R.string.settings_alert_high_limit), highThresholdInput, current.highEnabled)
        AlertToggleRow(ToggleRowState(stringResource(R.string.settings_alert_low_title), stringResource(R.string.settings_alert_low_sub),
            current.lowEnabled, remember { LowEnabledToggle(settings) }))
        ThresholdField(stringResource(R.string.settings_alert_low_limit), lowThresholdInput, current.lowEnabled)
        AlertToggleRow(ToggleRowState(stringResource(R.string.settings_alert_rise_title), stringResource(R.string.settings_alert_rise_sub),
            current.spikeEnabled, remember { SpikeEnabledToggle(settings) }))
        AlertToggleRow(ToggleRowState(stringResource(R.string.settings_alert_drop_title), stringResource(R.string.settings_alert_drop_sub),
            current.dropEnabled, remember { DropEnabledToggle(settings) }))
        // Blank messages are treated like no error, so an empty display message draws nothing.
        errorMessage.value?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, color = Color(0xFFD13B2C), fontSize = 14.sp)
        }
        // Disabled while a save is in flight, so a second tap cannot start another save; meanwhile
        // the label switches to the saving text.
        Button(
            onClick = onSave,
            enabled = !isSaving.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AlertBlue),
        ) {
            Text(stringResource(if (isSaving.value) R.string.action_saving else R.string.settings_alert_save))
        }
    }
}

/**
 * The title and subtitle take all the width left over through weight(1f), which pushes the switch
 * to the row's end.
 */
@Composable
private fun AlertToggleRow(row: ToggleRowState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(row.title, color = AlertText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(row.subtitle, color = AlertMuted, fontSize = 13.sp)
        }
        Switch(checked = row.checked, onCheckedChange = row.onCheckedChange)
    }
}

@Composable
private fun ThresholdField(label: String, input: MutableState<String>, enabled: Boolean) {
    OutlinedTextField(
        value = input.value,
        onValueChange = { text -> input.value = text.filter { it.isDigit() }.take(3) },
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}
