package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Form card content with the mood choices and the stress and energy sliders.
internal fun MoodSliderSection(
    mood: MutableState<String>,
    isSaving: MutableState<Boolean>,
    stressLevel: MutableIntState,
    energyLevel: MutableIntState,
): @Composable ColumnScope.() -> Unit = {
    StoolChoiceGrid(
        title = stringResource(R.string.wellness_mood_pie_mood),
        options = MoodOptions,
        selectedValue = mood.value,
        enabled = !isSaving.value,
        onSelect = { mood.value = it },
    )
    Spacer(Modifier.height(20.dp))
    MoodTenPointSlider(
        title = stringResource(R.string.wellness_mood_pie_stress),
        value = stressLevel.intValue,
        enabled = !isSaving.value,
        isHigherGood = false,
        onValueChange = { stressLevel.intValue = it },
    )
    Spacer(Modifier.height(20.dp))
    MoodTenPointSlider(
        title = stringResource(R.string.wellness_mood_pie_energy),
        value = energyLevel.intValue,
        enabled = !isSaving.value,
        isHigherGood = true,
        onValueChange = { energyLevel.intValue = it },
    )
}
