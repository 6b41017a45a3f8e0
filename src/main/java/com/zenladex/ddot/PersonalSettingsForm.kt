/*
 * Renders the personal settings form into a column: a profile photo row first, then fields and
 * segmented choices with dividers between them. Each widget reads its value from a MutableState
 * the caller passes in and writes edits straight back into that same state, so the caller owns the
 * data and recomposition shows each change. The photo row only starts the image picker. Gender and
 * language are shown as text labels but stored as a code and an enum, so both rows map in each
 * direction.
 */
package com.zenladex.ddot

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

class PersonalSettingsForm(
    private val genderMaleLabel: String,
    private val genderFemaleLabel: String,
    private val photoUrlState: MutableState<String?>,
    private val selectedPhotoUriState: MutableState<Uri?>,
    private val fullNameState: MutableState<String>,
    private val isUploadingPhotoState: MutableState<Boolean>,
    private val photoStatusMessageState: MutableState<String?>,
    private val photoStatusIsErrorState: MutableState<Boolean>,
    private val pickImageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val dobState: MutableState<String>,
    private val selectedGenderCodeState: MutableState<String>,
    private val selectedLanguageState: MutableState<LanguageOption>,
    private val cityState: MutableState<String>
) {
    /**
     * Because invoke is an operator, a caller can draw the form by calling the instance like a
     * function.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ProfilePhotoRow(
            photoUrlState.value,
            selectedPhotoUriState.value,
            fullNameState.value,
            isUploadingPhotoState.value,
            photoStatusMessageState.value,
            photoStatusIsErrorState.value
        ) {
            pickImageLauncher.launch("image/*")
        }
        FormDivider()
        FormField(
            stringResource(R.string.settings_personal_full_name),
            fullNameState.value
        ) {
            fullNameState.value = it
        }
        FormDivider()
        // The number keyboard only changes the input method; the date of birth is stored as free
        // text and is not checked here.
        FormField(
            stringResource(R.string.settings_personal_dob),
            dobState.value,
            KeyboardType.Number
        ) {
            dobState.value = it
        }
        FormDivider()
        // The gender is stored as a code; the row shows the localized labels.
        SegmentedChoiceRow(
            stringResource(R.string.auth_gender),
            listOf(
                genderMaleLabel,
                genderFemaleLabel
            ),
            if (selectedGenderCodeState.value == "FEMALE") {
                // Any code other than "FEMALE", including an empty code, shows the male label as
                // selected.
                genderFemaleLabel
            } else {
                genderMaleLabel
            }
        ) {
            // This maps back the other way: any label other than the female label is saved as
            // "MALE".
            selectedGenderCodeState.value = if (it == genderFemaleLabel) "FEMALE" else "MALE"
        }
        FormDivider()
        // Language options are offered by displayName, and a picked name is turned back into the
        // first enum value with the same displayName; a name with no match leaves the state
        // unchanged.
        SegmentedChoiceRow(
            stringResource(R.string.profile_menu_language),
            LanguageOption
                .values()
                .map {
                    it.displayName
                },
            selectedLanguageState.value.displayName
        ) { displayName ->
            LanguageOption.values()
                .firstOrNull { it.displayName == displayName }
                ?.let { selectedLanguageState.value = it }
        }
        FormDivider()
        FormField(
            stringResource(R.string.settings_personal_city),
            cityState.value
        ) {
            cityState.value = it
        }
    }
}
