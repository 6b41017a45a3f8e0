/*
 * Shows the personal settings page and keeps every form value in its own remembered state. The
 * primary profile is loaded into those states once. The same state objects go to
 * PersonalSettingsForm, which shows and edits them, and to PersonalSettingsSaveAction, which saves
 * them. A picked image becomes the avatar at once and is uploaded in the screen's coroutine scope.
 * The Save button stays disabled until the profile has loaded, while a save runs, or when the name
 * is blank. Pressing it stores and applies the chosen language and then runs the save action. The
 * rows at the end of the file are the building blocks the form uses.
 */
package com.zenladex.ddot

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.ApiConfig
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.launch

/**
 * The Profile tab's personal settings: the primary profile's details and photo, loaded from the
 * backend and saved back to it. A picked photo is uploaded at once; Save stores the language and
 * the rest of the form.
 */
@Composable
fun PersonalSettingsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Both are keyed on the context, so they are built once per context and reused on every
    // recomposition.
    val repo = remember(context) { AuthRepository.get(context) }
    val prefs = remember(context) { DdotPrefs(context) }
    val scope = rememberCoroutineScope()
    // The form writes edits into these same objects, and the save action is handed them too, so
    // what the user types is what the save action receives.
    val photoUrl = remember { mutableStateOf<String?>(null) }
    val selectedPhotoUri = remember { mutableStateOf<Uri?>(null) }
    val fullName = remember { mutableStateOf("") }
    val isUploadingPhoto = remember { mutableStateOf(false) }
    val photoStatusMessage = remember { mutableStateOf<String?>(null) }
    val photoStatusIsError = remember { mutableStateOf(false) }
    val dob = remember { mutableStateOf("") }
    // This starts empty, and the form shows an empty code as male until the profile load fills it
    // in.
    val genderCode = remember { mutableStateOf("") }
    // English is shown only until the effect below reads the stored language.
    val language = remember { mutableStateOf(LanguageOption.English) }
    val city = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    // This becomes true only after a successful load and is part of the Save button's enabled
    // check, so after a failed load Save cannot run with the empty defaults.
    val profileLoaded = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The GetContent contract yields null when the user cancels the picker, so cancelling changes
    // nothing.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // This is set before the upload starts, and ProfilePhotoRow prefers it over the saved
            // URL, so the local image shows while the upload runs.
            selectedPhotoUri.value = uri
            // The upload runs in the screen's scope, which is cancelled when the screen leaves
            // composition.
            scope.launch {
                uploadPickedPhoto(
                    isUploadingPhoto, errorMessage, repo, uri, context, photoUrl, selectedPhotoUri,
                    photoStatusMessage, photoStatusIsError
                )
            }
        }
    }

    // This is keyed on repo, so it runs once per repository instance. The stored language is
    // applied before the profile request.
    LaunchedEffect(repo) {
        prefs.getSelectedLanguageSync()?.let { language.value = it }
        // A null profile still counts as success: every field becomes empty, photoUrl becomes
        // null, and profileLoaded is set to true.
        runCatching { repo.getPrimaryProfile() }
            .onSuccess { p ->
                fullName.value = p?.fullName.orEmpty()
                dob.value = p?.dateOfBirth.orEmpty()
                genderCode.value = p?.gender.orEmpty()
                city.value = p?.city.orEmpty()
                // profilePhotoUrl wins, and photo is used only when it is null.
                photoUrl.value = p?.profilePhotoUrl ?: p?.photo
                profileLoaded.value = true
            }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
    }

    // Both objects are rebuilt on each recomposition, but they wrap the same state objects, so no
    // edit is lost. The gender labels are resolved here because the form compares the tapped label
    // with them.
    val form = PersonalSettingsForm(
        stringResource(R.string.auth_gender_male), stringResource(R.string.auth_gender_female),
        photoUrl, selectedPhotoUri, fullName, isUploadingPhoto, photoStatusMessage, photoStatusIsError,
        pickImageLauncher, dob, genderCode, language, city
    )
    val save = PersonalSettingsSaveAction(
        scope, isSaving, errorMessage, repo, fullName, dob, genderCode, city, photoUrl, navController
    )

    SettingsPage(
        title = stringResource(R.string.profile_menu_personal_settings),
        onBack = { navController.popBackStack() },
        modifier = modifier
    ) {
        // The scroll comes before the bottom padding, so the padding is part of the scrolled
        // content and stays below the Save button.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // The form's invoke needs a ColumnScope, which this Column provides as this.
                Column { form(this) }
            }
            // One message line serves load, upload and save errors alike. A null or blank value
            // hides it.
            errorMessage.value?.takeIf { it.isNotBlank() }?.let {
                Text(it, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = Color(0xFFD13B2C), fontSize = 14.sp)
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    // The profile request sends the stored language, so it is saved first.
                    scope.launch {
                        // All three steps run in one coroutine, in order. The language is stored
                        // and applied even if save() fails afterwards.
                        prefs.saveLanguage(language.value)
                        AppLocale.apply(language.value)
                        save()
                    }
                },
                enabled = !isSaving.value && profileLoaded.value && fullName.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SettingsBlue)
            ) {
                // While isSaving is true, the label reads as saving and the button is disabled.
                Text(
                    if (isSaving.value) stringResource(R.string.action_saving) else stringResource(R.string.action_save),
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** The photo row: the avatar (a picked photo first, then the saved one), a change button and the upload status. */
@Composable
internal fun ProfilePhotoRow(
    photoUrl: String?,
    selectedPhotoUri: Uri?,
    fullName: String,
    isUploading: Boolean,
    statusMessage: String?,
    statusIsError: Boolean,
    onPickPhoto: () -> Unit
) {
    val context = LocalContext.current
    // The image request is rebuilt only when photoUrl changes. If fullPhotoUrl returns null,
    // savedPhoto is null.
    val savedPhoto = remember(photoUrl) { ApiConfig.fullPhotoUrl(photoUrl)?.let { buildProfilePhotoRequest(context, it) } }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A picked URI always wins over the saved photo. With neither, the avatar gets a null
        // model together with the name.
        AppProfileAvatar(
            imageModel = selectedPhotoUri ?: savedPhoto,
            fullName = fullName,
            contentDescription = stringResource(R.string.profile_photo_cd),
            modifier = Modifier.size(64.dp)
        )
        // weight(1f) gives this column the width left over after the 64 dp avatar and the 16 dp
        // gap.
        Column(modifier = Modifier.weight(1f)) {
            // While an upload runs, the spinner takes the place of the change button, so no second
            // pick can start from this row.
            if (isUploading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                TextButton(onClick = onPickPhoto) { Text(stringResource(R.string.settings_photo_change), color = SettingsBlue) }
            }
            // The status text is red when statusIsError is set, and muted otherwise. A blank
            // message is not shown.
            statusMessage?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = if (statusIsError) Color(0xFFD13B2C) else ProfileTextSecondary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * A thin divider, inset by 20 dp on each side, drawn between the form's rows.
 */
@Composable
internal fun FormDivider() {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp), thickness = 0.5.dp, color = SettingsDivider)
}

/** A labelled one-line text field. */
@Composable
internal fun FormField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    // The keyboardType only picks the soft keyboard; any text the field receives still reaches
    // onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)
    )
}

/** A title above a row of choices, one of them selected. */
@Composable
internal fun SegmentedChoiceRow(
    title: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        Text(title, color = ProfileTextSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip counts as selected by string equality. Equal option strings both show as
            // selected, and a selected value that is not in the list leaves every chip unselected.
            options.forEach { option ->
                val isSelected = option == selected
                // clickable sits after border and before padding, so the whole padded chip, not
                // just its text, takes taps.
                Text(
                    option,
                    modifier = Modifier
                        .border(if (isSelected) 2.dp else 0.5.dp, if (isSelected) SettingsBlue else SettingsDivider, RoundedCornerShape(12.dp))
                        .clickable { onSelect(option) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (isSelected) SettingsBlue else Color.Black,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}
