/*
 * Builds the reusable pieces of the blood donors page: the search card, blood group chips, results
 * header and donor rows, error card, city or pincode picker sheet, donor settings sheet and report
 * dialog. The list and card pieces hold no search state; they report taps through callbacks and
 * leave the search to the caller. The sheets and dialogs keep their own form state in remembered
 * MutableStates. Button and icon content comes from BloodDonorsPageScreenSlots. Click logic goes
 * to action classes, which are given the MutableState holders for the owner, consent, status,
 * error and saving states rather than their values.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorConsentContent
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup
import com.zenladex.ddot.api.models.DonorReportReason

/** Where to search: the chosen city or pincode (or the picker), compatible groups, and nearby. */
@Composable
internal fun SearchCard(
    locationQuery: String,
    onLocationChange: () -> Unit,
    onSearchCity: () -> Unit,
    includeCompatible: Boolean,
    onToggleCompatible: (Boolean) -> Unit,
    isLoading: Boolean,
    onUseNearby: () -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no location chosen a full-width button opens the picker. Once a location is set
            // its text reopens the picker, and the trailing icon calls onLocationChange.
            if (locationQuery.isBlank()) {
                OutlinedButton(
                    onClick = onSearchCity,
                    modifier = Modifier.fillMaxWidth(),
                    content = BloodDonorsPageScreenSlots.cityOrPincodeButtonContent,
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        locationQuery,
                        modifier = Modifier.weight(1f).clickable(onClick = onSearchCity),
                        fontWeight = FontWeight.SemiBold,
                    )
                    IconButton(onClick = onLocationChange, content = BloodDonorsPageScreenSlots.clearLocationIcon)
                }
            }
            // The compatible-groups switch only reports the new value; the caller decides whether
            // that triggers a new search.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.donors_compatible_groups), modifier = Modifier.weight(1f))
                Switch(checked = includeCompatible, onCheckedChange = onToggleCompatible)
            }
            // Only the nearby button is disabled while loading; the city picker stays usable.
            Button(
                onClick = onUseNearby,
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = DonorsBrand),
                content = BloodDonorsPageScreenSlots.nearMeButtonContent,
            )
        }
    }
}

/** One chip per searchable blood group; a tap toggles that group. */
@Composable
internal fun BloodGroupFilters(selectedGroups: Set<DonorBloodGroup>, onGroupsChange: (DonorBloodGroup) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the order of DonorBloodGroup.searchable. The tapped group is passed to the
        // caller, which owns the selected set.
        DonorBloodGroup.searchable.forEach { group ->
            FilterChip(
                selected = group in selectedGroups,
                onClick = { onGroupsChange(group) },
                label = { Text(localizeDonorBloodGroupLabel(group)) },
            )
        }
    }
}

@Composable
internal fun ResultsHeader(hasSearched: Boolean, resultCount: Int, modeText: String?, onClearFilters: () -> Unit) {
    // Nothing is drawn before the first search, not even the clear-filters button.
    if (!hasSearched) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.donors_results_title), fontWeight = FontWeight.SemiBold)
            Text(
                listOfNotNull(localizeDonorCount(resultCount), modeText).joinToString(" · "),
                color = DonorsMuted,
                fontSize = 13.sp,
            )
        }
        TextButton(onClick = onClearFilters, content = BloodDonorsPageScreenSlots.clearFiltersLabel)
    }
}

@Composable
internal fun BloodDonorResultRow(
    donor: BloodDonorSearchResult,
    isCalling: Boolean,
    onCall: () -> Unit,
    onBlock: () -> Unit,
    onReport: () -> Unit,
) {
    // The menu's open flag is local to each row, so opening one donor's menu does not affect the
    // others.
    val menuExpanded = remember { mutableStateOf(false) }
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(44.dp).background(DonorsBrand, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The square avatar shows the donor's blood group label in place of a photo.
                Text(localizeDonorBloodGroupLabel(donor.donorBloodGroup), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(donor.displayName, fontWeight = FontWeight.SemiBold)
                Text(
                    listOfNotNull(localizeDonorLocationLine(donor.locationLine), donor.distanceText).joinToString(" · "),
                    color = DonorsMuted,
                    fontSize = 13.sp,
                )
                // Availability is always listed, and "compatible" is added only for compatible
                // matches. The line turns green only when the donor is available.
                Text(
                    listOfNotNull(
                        stringResource(if (donor.availability.isAvailable) R.string.donors_available else R.string.donors_unavailable),
                        if (donor.isCompatibleMatch) stringResource(R.string.donors_compatible) else null,
                    ).joinToString(" · "),
                    color = if (donor.availability.isAvailable) Color(0xFF2E7D32) else DonorsMuted,
                    fontSize = 12.sp,
                )
            }
            // While a call is being placed the spinner replaces the call button, so it cannot be
            // tapped again until isCalling clears.
            if (isCalling) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = DonorsBrand, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = onCall, content = BloodDonorsPageScreenSlots.callIcon)
            }
            Box {
                IconButton(onClick = { menuExpanded.value = true }, content = BloodDonorsPageScreenSlots.moreMenuIcon)
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                    // The menu actions are given the row's expanded state as well as the caller's
                    // callback.
                    DropdownMenuItem(
                        text = BloodDonorsPageScreenSlots.blockMenuItemText,
                        onClick = BlockDonorMenuAction(onBlock, menuExpanded),
                    )
                    DropdownMenuItem(
                        text = BloodDonorsPageScreenSlots.reportMenuItemText,
                        onClick = ReportDonorMenuAction(onReport, menuExpanded),
                    )
                }
            }
        }
    }
}

/** A failed search: its message and a retry. */
@Composable
internal fun ErrorCard(message: String, onRetry: () -> Unit) {
    // The pale red card tints the message with the brand colour, and the retry button calls back
    // to the caller.
    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFDECEA))) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(message, color = DonorsBrand)
            TextButton(onClick = onRetry, content = BloodDonorsPageScreenSlots.tryAgainLabel)
        }
    }
}

@Composable
internal fun CityPickerRow(name: String, subtitle: String?, onClick: () -> Unit) {
    // The whole row is the click target, and the subtitle line appears only when one is given.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Text(name)
        if (subtitle != null) Text(subtitle, color = DonorsMuted, fontSize = 12.sp)
    }
}

/**
 * One header style is shared by the pincode, popular and suggestion sections of the picker list.
 */
@Composable
private fun BloodDonorCityPickerHeader(text: String) {
    Text(text, modifier = Modifier.padding(top = 12.dp), color = DonorsMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun BloodDonorCityPickerPincodeHeader() = BloodDonorCityPickerHeader(stringResource(R.string.donors_picker_pincode))

@Composable
internal fun BloodDonorCityPickerPopularHeader() = BloodDonorCityPickerHeader(stringResource(R.string.donors_picker_popular))

@Composable
internal fun BloodDonorCityPickerSuggestionsHeader() =
    BloodDonorCityPickerHeader(stringResource(R.string.donors_picker_suggestions))

@Composable
internal fun BloodDonorCityPickerEmptyRow() {
    Text(stringResource(R.string.donors_picker_no_matches), modifier = Modifier.padding(vertical = 16.dp), color = DonorsMuted)
}

/**
 * A LazyItemScope wrapper, so the picker's list content can place the pincode entry with the
 * trimmed draft it was built from.
 */
@Composable
internal fun LazyItemScope.BloodDonorCityPickerSheetPincodeRow(
    trimmedDraft: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) = PincodeSearchItem(trimmedDraft, onSelect, onDismiss)

/**
 * A single suggested city is wrapped in a one-element list at index 0 to reuse IndiaListItem.
 */
@Composable
internal fun LazyItemScope.BloodDonorCityPickerSheetSuggestionRow(
    city: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) = IndiaListItem(listOf(city), 0, onSelect, onDismiss)

/**
 * Picks a city or a pincode: the typed text filters the catalogue (the most searched cities when
 * it is blank, every matching city otherwise); six digits offer a pincode search.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BloodDonorCityPickerSheet(onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft starts empty each time the sheet enters composition, so reopening the picker never
    // shows the previous text.
    val draft = remember { mutableStateOf("") }
    val trimmedDraft = draft.value.trim()
    // Shows only for exactly six digits after trimming. " 560001 " qualifies, while "56000" (five
    // digits) and "5600a1" (a letter) do not.
    val showPincodeRow = trimmedDraft.length == 6 && trimmedDraft.all(Char::isDigit)
    // A case-insensitive substring filter. When the draft is blank, contains("") is true for every
    // name, so the whole fallback list shows.
    val popularMatches = DonorCityCatalog.systemFallback.filter { it.contains(trimmedDraft, ignoreCase = true) }
    // Suggestions are skipped for an empty draft, so a blank field shows only the popular section.
    val suggestionMatches = if (trimmedDraft.isEmpty()) emptyList() else DonorCityCatalog.filteredPopular(trimmedDraft)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            BloodDonorsPageScreenSlots.cityPickerTitle()
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                placeholder = { Text(stringResource(R.string.donors_city_or_pincode)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { DraftCommitAction(draft, onSelect, onDismiss)() }),
            )
            // Which sections and rows appear is decided by
            // BloodDonorCityPickerSheetLazyColumnContent from the flags and lists computed above.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                content = BloodDonorCityPickerSheetLazyColumnContent(
                    showPincodeRow, popularMatches, suggestionMatches, trimmedDraft, onSelect, onDismiss,
                ),
            )
        }
    }
}

/**
 * Become a donor (after accepting the consent) or edit one's donor details; go live or pause, and
 * withdraw.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BloodDonorSettingsSheet(
    owner: MutableState<BloodDonorOwnerProfile?>,
    consent: MutableState<BloodDonorConsentContent?>,
    repository: BloodDonorRepository,
    statusMessage: MutableState<String?>,
    isModuleDisabled: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A snapshot of the owner profile. Null means the user is not a donor yet, which decides the
    // consent block and the owner-only buttons below.
    val current = owner.value
    // Without a profile the form starts on the first searchable blood group, so a group is always
    // selected.
    val selectedGroup = remember { mutableStateOf(current?.donorBloodGroup ?: DonorBloodGroup.searchable.first()) }
    // These fields are remembered without keys. They are seeded from the profile when the sheet
    // first composes, and later changes to owner do not reset them.
    val city = remember { mutableStateOf(current?.location?.city.orEmpty()) }
    val stateText = remember { mutableStateOf(current?.location?.state.orEmpty()) }
    val pincode = remember { mutableStateOf(current?.location?.pincode.orEmpty()) }
    val sharePhone = remember { mutableStateOf(current?.sharePhoneNumber ?: true) }
    // Keyed on the profile's availability. When the owner's isAvailable changes, this state is
    // rebuilt from it and any local flip of the switch is discarded.
    val isAvailable = remember(current?.isAvailable) { mutableStateOf(current?.isAvailable ?: true) }
    // Consent starts unaccepted every time the sheet opens.
    val acceptedConsent = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val showWithdrawConfirm = remember { mutableStateOf(false) }
    // skipPartiallyExpanded opens the sheet fully expanded, so the form's lower fields are
    // reachable at once.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.donors_donor_settings), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.donors_label_blood_group), color = DonorsMuted, fontSize = 12.sp)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chips act as a single choice: a tap hands its group and the shared selection
                // state to SelectGroupAction.
                DonorBloodGroup.searchable.forEach { group ->
                    FilterChip(
                        selected = group == selectedGroup.value,
                        onClick = SelectGroupAction(group, selectedGroup),
                        label = { Text(localizeDonorBloodGroupLabel(group)) },
                    )
                }
            }
            OutlinedTextField(
                value = city.value,
                onValueChange = CityChange(city),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.donors_label_city)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = stateText.value,
                onValueChange = { stateText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.donors_label_state)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = pincode.value,
                onValueChange = PincodeChange(pincode),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.donors_label_pincode)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.donors_share_phone), modifier = Modifier.weight(1f))
                Switch(checked = sharePhone.value, onCheckedChange = { sharePhone.value = it })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.donors_available_for_requests), modifier = Modifier.weight(1f))
                Switch(checked = isAvailable.value, onCheckedChange = IsAvailableChange(isAvailable))
            }
            val terms = consent.value
            // The consent terms and checkbox appear only when creating a donor profile and only
            // after the terms have loaded. Existing donors never see them.
            if (current == null && terms != null) {
                Text(terms.title, fontWeight = FontWeight.SemiBold)
                terms.statements.forEach { Text("• $it", color = DonorsMuted, fontSize = 13.sp) }
                // The whole row is toggleable. The checkbox gets a null handler, so it only
                // displays the state and a tap is not handled twice.
                Row(
                    modifier = Modifier.toggleable(acceptedConsent.value, onValueChange = AcceptedConsentChange(acceptedConsent)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = acceptedConsent.value, onCheckedChange = null)
                    Text(stringResource(R.string.donors_accept_consent))
                }
            }
            // The error text sits just above the save button.
            errorMessage.value?.let { Text(it, color = DonorsBrand) }
            // The save action receives every form field plus the owner, consent, status, saving
            // and module-disabled states. The button is disabled while a save is in flight.
            Button(
                onClick = BloodDonorSaveAction(
                    scope, context, city, errorMessage, owner, acceptedConsent, consent, isSaving, repository,
                    selectedGroup, stateText, pincode, sharePhone, isAvailable, onDismiss, statusMessage, isModuleDisabled,
                ),
                enabled = !isSaving.value,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = DonorsBrand),
            ) { BloodDonorButtonLabel(owner) }
            // The availability and withdraw controls exist only for a current donor profile.
            if (current != null) {
                // Remembered once. It is given the owner state holder rather than the current
                // profile.
                val availabilityLabel = remember { AvailabilityButtonLabel(owner) }
                // It shares the isSaving flag with the save button, so both buttons are disabled
                // together while either request is running.
                OutlinedButton(
                    onClick = SetAvailabilityAction(scope, isSaving, repository, owner, context, statusMessage, errorMessage),
                    enabled = !isSaving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { availabilityLabel(this) }
                // This only raises the confirmation flag; withdrawal happens from the dialog
                // below.
                TextButton(
                    onClick = ShowWithdrawConfirmAction(showWithdrawConfirm),
                    modifier = Modifier.fillMaxWidth(),
                    content = BloodDonorsPageScreenSlots.stopBeingDonorLabel,
                )
            }
        }
    }
    // Drawn outside the sheet's content, so it appears over the sheet while the flag is set.
    // Dismissing it or tapping cancel uses the same action.
    if (showWithdrawConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissWithdrawConfirmAction(showWithdrawConfirm),
            title = BloodDonorsPageScreenSlots.withdrawDialogTitle,
            text = BloodDonorsPageScreenSlots.withdrawDialogText,
            confirmButton = {
                TextButton(
                    onClick = WithdrawBloodDonorAction(
                        scope, showWithdrawConfirm, repository, context, onDismiss, owner, statusMessage, errorMessage,
                    ),
                    content = BloodDonorsPageScreenSlots.withdrawConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = DismissWithdrawConfirmAction(showWithdrawConfirm),
                    content = BloodDonorsPageScreenSlots.cancelLabel,
                )
            },
        )
    }
}

/** Asks why a donor is reported; one reason is always chosen. */
@Composable
internal fun ReportDonorDialog(onSubmit: (DonorReportReason) -> Unit, onDismiss: () -> Unit) {
    // Defaults to the first declared reason, so submitting without a tap reports that reason.
    val selectedReason = remember { mutableStateOf(DonorReportReason.entries.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = BloodDonorsPageScreenSlots.reportDialogTitle,
        text = {
            Column {
                DonorReportReason.entries.forEach { reason ->
                    val onClick = ReportDonorReasonClick(reason, selectedReason)
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = reason == selectedReason.value, onClick = onClick)
                        Text(localizeDonorReportReason(reason))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = ReportSubmitAction(onSubmit, selectedReason),
                content = BloodDonorsPageScreenSlots.submitReportLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = BloodDonorsPageScreenSlots.cancelLabel) },
    )
}
