package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.ShareDto

// Small state accessors and setters used by the wellness page host to read and update card states,
// boolean flags, integer counters and the share list and log sheet state.

private fun readBmiCardState(
    state: MutableState<HomeBmiCardState>
): HomeBmiCardState {
    // Reading value inside composition subscribes the caller to this state, so a later write
    // recomposes it; read outside composition, it just returns the current snapshot value. The
    // other readers here behave the same way.
    val value = state.value
    return value
}

private fun readBloodPressureCardState(
    state: MutableState<HomeBloodPressureCardState>
): HomeBloodPressureCardState {
    val value = state.value
    return value
}

private fun readFlag12(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag13(
    state: MutableState<Boolean>,
    value: Boolean
) {
    // Writing value notifies every composition that read this state. An equal Boolean triggers
    // nothing only if the state was created with the default structural equality policy.
    state.value = value
}

private fun readStoolCardState(

    state: MutableState<StoolWellnessCardState>
): StoolWellnessCardState {
    val value = state.value
    return value
}

private fun readUrineCardState(

    state: MutableState<UrineWellnessCardState>
): UrineWellnessCardState {
    val value = state.value
    return value
}

private fun readMoodCardState(

    state: MutableState<MoodWellnessCardState>
): MoodWellnessCardState {
    val value = state.value
    return value
}

private fun readSleepCardState(

    state: MutableState<SleepWellnessCardState>
): SleepWellnessCardState {
    val value = state.value
    return value
}

private fun readSymptomsCardState(

    state: MutableState<SymptomsWellnessCardState>
): SymptomsWellnessCardState {
    val value = state.value
    return value
}

private fun readMenstrualCardState(

    state: MutableState<MenstrualWellnessCardState>
): MenstrualWellnessCardState {
    val value = state.value
    return value
}

private fun readRecoveryCardState(

    state: MutableState<RecoveryWellnessCardState>
): RecoveryWellnessCardState {
    val value = state.value
    return value
}

private fun readFlag36(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag37(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag39(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag40(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag42(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag43(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag45(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag46(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag48(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag49(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag51(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag52(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag54(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag55(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * intValue reads the primitive Int without boxing, unlike value on a MutableState<Int>, and
 * subscribes the caller just as value does.
 */
private fun readIntState57(state: MutableIntState): Int = state.intValue

private fun readIntState60(state: MutableIntState): Int = state.intValue

private fun readIntState63(state: MutableIntState): Int = state.intValue

private fun readIntState66(state: MutableIntState): Int = state.intValue

private fun readIntState69(state: MutableIntState): Int = state.intValue

private fun readIntState72(state: MutableIntState): Int = state.intValue

private fun readIntState75(state: MutableIntState): Int = state.intValue

private fun readIntState78(state: MutableIntState): Int = state.intValue

/**
 * Returns the list object held by the state, with no copy made here, so the caller sees exactly
 * what was last assigned.
 */
private fun readShareList(state: MutableState<List<ShareDto>>): List<ShareDto> {
    return state.value
}

private fun readIntState84(state: MutableIntState): Int = state.intValue

private fun readLogSheetState(state: MutableState<WellnessLogSheet>): WellnessLogSheet = state.value
