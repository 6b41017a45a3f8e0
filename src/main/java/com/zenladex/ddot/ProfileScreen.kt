/*
 * Renders the profile tab: ProfileScreenHost loads the primary profile, the removable sensor and
 * the persisted photo URL into Compose state, then passes plain values and callbacks to the
 * stateless ProfileContent. ProfileContent lays out a header card, a plan card and a settings menu
 * whose rows are built in display order. Most menu actions navigate by string route. Logout and
 * sensor removal run in the host's coroutine scope. Removing a sensor is a two-step flow: the menu
 * row only raises a flag that shows a confirmation dialog, and confirming unpairs the sensor
 * before it navigates to the pairing intro.
 */
package com.zenladex.ddot

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.ApiConfig
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.logging.D3LogShareHelper
import java.util.Locale
import kotlinx.coroutines.launch

private val ProfilePageBg = Color(0xFFF2F5FA)
private val ProfileBlue = Color(0xFF0A6BA3)
private val ProfileHeaderBg = Color(0xFFD1E8FF)
private val ProfileAvatarBg = Color(0xFFE3ECFF)
private val ProfileHeaderCardBg = Color(0x0D0A6BA3)
private val ProfileTextPrimary = Color(0xFF293033)
/**
 * Internal rather than private, so other files in this module can reuse the secondary text color.
 */
internal val ProfileTextSecondary = Color(0xFF545C6A)
private val ProfileDivider = Color(0xFFE0E0E0)
/**
 * Used for both the logout row and the "Remove sensor" row, marking them apart from ordinary
 * navigation rows.
 */
internal val LogoutOrange = Color(0xFFEB8512)

/**
 * Stateful entry point: owns the repository, the unpair coordinator, header state and dialog
 * flags, and turns each menu callback into navigation or a coroutine.
 */
@Composable
fun ProfileScreenHost(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    // Both lookups are keyed on the context, so recomposition reuses the same instances instead of
    // calling get again.
    val repo = remember(ctx) { AuthRepository.get(ctx) }
    val sensorUnpairCoordinator = remember(ctx) { SensorUnpairCoordinator.get(ctx) }
    val scope = rememberCoroutineScope()
    // Starts from a default ProfileHeaderUi and is filled in by the effects below, so the first
    // frame shows placeholders.
    val profileUi = remember { mutableStateOf(ProfileHeaderUi()) }
    val removableSensor = remember { mutableStateOf<RemovableSensorSnapshot?>(null) }
    var showRemoveSensorConfirm by remember { mutableStateOf(false) }
    var isRemovingSensor by remember { mutableStateOf(false) }
    // Each new value from the repository triggers recomposition and re-keys the photo effect
    // below.
    val persistedPhotoUrl by repo.currentUserPhotoUrl.collectAsState()

    // Runs once when the host enters composition. Any exception leaves the default header in
    // place. A null profile yields an empty name and null details. The photo URL prefers a
    // non-blank persisted URL, then profilePhotoUrl, then photo. For example, a blank persisted
    // URL with profilePhotoUrl null falls through to photo.
    LaunchedEffect(Unit) {
        runCatching { repo.getPrimaryProfile() }
            .onSuccess { p ->
                profileUi.value = ProfileHeaderUi(
                    fullName = p?.fullName.orEmpty(),
                    genderCode = p?.gender,
                    ageYears = p?.dateOfBirth?.let(::calculateAgeFromBirthDate),
                    city = p?.city,
                    photoUrl = persistedPhotoUrl?.takeIf { it.isNotBlank() } ?: p?.profilePhotoUrl ?: p?.photo,
                )
            }
    }

    // Resolve the removable sensor for the "Remove sensor" menu row.
    // The row stays hidden when none is found.
    LaunchedEffect(Unit) {
        // An exception is treated the same as "no sensor found": the value is null, so
        // showRemoveSensor is false.
        removableSensor.value = runCatching {
            sensorUnpairCoordinator.resolveRemovableSensor()
        }.getOrNull()
    }

    // Re-runs whenever the persisted URL changes, so a newly saved photo replaces the header image
    // without reloading the profile. A null or blank value is ignored, so it never clears a URL
    // that came from the profile.
    LaunchedEffect(persistedPhotoUrl) {
        if (!persistedPhotoUrl.isNullOrBlank()) {
            profileUi.value = profileUi.value.copy(photoUrl = persistedPhotoUrl)
        }
    }

    // Reading the state here makes the host recompose and pass a fresh header whenever either
    // effect updates it.
    val displayUi = profileUi.value

    // Share diagnostic logs from Profile; a toast reports failures.
    val onShareDiagnosticLogs: () -> Unit = {
        runCatching { D3LogShareHelper.shareDiagnostics(ctx) }
            .onFailure { e ->
                Toast.makeText(
                    ctx,
                    ctx.getString(
                        R.string.profile_share_logs_failed,
                        e.message ?: ctx.getString(R.string.profile_try_again),
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
    }

    // Routes are literal strings except in the remove-sensor flow, which uses Screen constants.
    // Each lambda is created here, so ProfileContent has no navigation dependency.
    ProfileContent(
        profileHeader = displayUi,
        onShareDiagnosticLogs = onShareDiagnosticLogs,
        onOpenContacts = { navController.navigate("ShareProfileFlow") },
        onOpenSelectProfile = { navController.navigate("SelectProfileModal") },
        onAlertSettings = { navController.navigate("AlertSettings") },
        onPersonalSettings = { navController.navigate("PersonalSettings") },
        onLanguageSettings = { navController.navigate("LanguageSettings") },
        onSharedWith = { navController.navigate("SharedWith") },
        onIncomingShares = { navController.navigate("IncomingShares") },
        onHelpCenter = { navController.navigate("HelpCenter") },
        onContactUs = { navController.navigate("ContactUs") },
        onOpenPackages = { navController.navigate("SubscriptionPackages") },
        onMyPackages = { navController.navigate("MyPackages") },
        onSystemPermissions = { navController.navigate("SystemPermissions") },
        onGlucoseReadings = { navController.navigate("GlucoseReadings") },
        onSensor14DayReport = { navController.navigate("Sensor14DayReport") },
        onRemoveSensor = { showRemoveSensorConfirm = true },
        showRemoveSensor = removableSensor.value != null,
        onClassicHome = { navController.navigate("ClassicHomePage") },
        onLogout = {
            scope.launch { logoutAndNavigateToWelcome(repo, navController) }
        },
        modifier = modifier,
    )

    // The dialog exists only while the flag is set. It is set by the menu row and cleared on
    // dismiss or after a successful unpair.
    if (showRemoveSensorConfirm) {
        // onDismiss is ignored while a removal is in flight, so neither a tap outside nor Cancel
        // can close the dialog mid-request. If the sensor snapshot is null at confirm time,
        // onConfirm returns without doing anything and the dialog stays open.
        RemoveSensorConfirmDialog(
            sensorLabel = removableSensor.value?.displayLabel,
            isSubmitting = isRemovingSensor,
            onDismiss = { if (!isRemovingSensor) showRemoveSensorConfirm = false },
            onConfirm = {
                val target = removableSensor.value ?: return@RemoveSensorConfirmDialog
                scope.launch {
                    // Set before the suspend call so the dialog buttons are disabled for the whole
                    // request.
                    isRemovingSensor = true
                    try {
                        // getOrThrow turns a failed Result into an exception, so the catch block
                        // handles both thrown and returned failures.
                        sensorUnpairCoordinator.unpairSensor(target).getOrThrow()
                        // Cleared only on success. After a failure the dialog stays open with its
                        // buttons re-enabled, ready for a retry.
                        showRemoveSensorConfirm = false
                        // Open the pairing flow and clear the stack so Back cannot
                        // return to the removed sensor's home page.
                        navController.navigate(Screen.NewSensorPairIntro.route) {
                            // Inclusive removes the classic home page itself as well as everything
                            // above it. launchSingleTop prevents a second intro entry if one is
                            // already on top.
                            popUpTo(Screen.ClassicHomePage.route) { inclusive = true }
                            launchSingleTop = true
                        }
                    } catch (e: Exception) {
                        // Shows the exception message, or the generic "try again" string when the
                        // message is null.
                        Toast.makeText(
                            ctx,
                            ctx.getString(
                                R.string.profile_remove_sensor_failed,
                                e.message ?: ctx.getString(R.string.profile_try_again),
                            ),
                            Toast.LENGTH_LONG,
                        ).show()
                    } finally {
                        // Runs on success and on failure, so the buttons never stay disabled after
                        // the request ends.
                        isRemovingSensor = false
                    }
                }
            },
        )
    }
}

/**
 * Stateless layout: every action arrives as a callback. The defaulted parameters let the preview
 * omit share-logs, remove-sensor and classic-home handlers, and with the default the remove-sensor
 * row is hidden.
 */
@Composable
fun ProfileContent(
    profileHeader: ProfileHeaderUi = ProfileHeaderUi(),
    onShareDiagnosticLogs: () -> Unit = {},
    onOpenContacts: () -> Unit,
    onOpenSelectProfile: () -> Unit,
    onAlertSettings: () -> Unit,
    onPersonalSettings: () -> Unit,
    onLanguageSettings: () -> Unit,
    onSharedWith: () -> Unit,
    onIncomingShares: () -> Unit,
    onHelpCenter: () -> Unit,
    onContactUs: () -> Unit,
    onOpenPackages: () -> Unit,
    onMyPackages: () -> Unit,
    onSystemPermissions: () -> Unit,
    onGlucoseReadings: () -> Unit,
    onSensor14DayReport: () -> Unit,
    onRemoveSensor: () -> Unit = {},
    showRemoveSensor: Boolean = false,
    onClassicHome: () -> Unit = {},
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Background comes before verticalScroll, so it fills the viewport. Padding comes after, so
    // the 90dp bottom space is part of the scrollable content rather than a fixed inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ProfilePageBg)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 90.dp)
    ) {
        // "Share my profile" opens the contacts flow and "Monitor" opens profile selection.
        ProfileHeaderSection(
            ui = profileHeader,
            onShare = onOpenContacts,
            onMonitor = onOpenSelectProfile
        )

        Spacer(Modifier.height(20.dp))

        ProtectPlanCard(
            onClick = onOpenPackages,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
        )

        Spacer(Modifier.height(20.dp))

        // The "Remove sensor" row is only added when a removable sensor was found.
        val menuRows = buildList {
            // The order of add calls is the on-screen order of the rows.
            add(ProfileMenuRow(stringResource(R.string.profile_menu_my_packages), onMyPackages))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_share_logs), onShareDiagnosticLogs))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_alert_settings), onAlertSettings))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_personal_settings), onPersonalSettings))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_glucose_readings), onGlucoseReadings))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_sensor_report), onSensor14DayReport))
            // Placed right after the sensor report row and tinted like logout. The flag comes from
            // the host's resolved sensor.
            if (showRemoveSensor) {
                add(ProfileMenuRow(stringResource(R.string.profile_menu_remove_sensor), onRemoveSensor, LogoutOrange))
            }
            add(ProfileMenuRow(stringResource(R.string.profile_menu_classic_home), onClassicHome))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_language), onLanguageSettings))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_shared_with), onSharedWith))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_incoming_shares), onIncomingShares))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_help_center), onHelpCenter))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_contact_us), onContactUs))
            add(ProfileMenuRow(stringResource(R.string.profile_menu_system_permissions), onSystemPermissions))
            // Logout is added last, so it is the row that gets no divider beneath it.
            add(ProfileMenuRow(stringResource(R.string.profile_menu_logout), onLogout, LogoutOrange))
        }
        SettingsMenuCard(
            rows = menuRows,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
        )
    }
}

/**
 * Header block with avatar, name, details line and the two action buttons. The name and details
 * fall back to localized placeholders.
 */
@Composable
private fun ProfileHeaderSection(
    ui: ProfileHeaderUi,
    onShare: () -> Unit,
    onMonitor: () -> Unit
) {
    val ctx = LocalContext.current
    // A blank or empty full name shows the default name string. The same value is passed to the
    // avatar as fullName.
    val displayName = ui.fullName.ifBlank { stringResource(R.string.profile_default_name) }
    val detailsLine = rememberLocalizedProfileDetails(ui)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ProfileHeaderBg)
            .padding(horizontal = 20.dp, vertical = 22.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = ProfileHeaderCardBg)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The stored photo value is passed through ApiConfig.fullPhotoUrl before use. A
                // null photoUrl stays null.
                val fullPhotoUrl = ui.photoUrl?.let { ApiConfig.fullPhotoUrl(it) }
                // Keyed on the full URL, so the image request is rebuilt only when the URL
                // changes. A blank URL gives a null request for the avatar.
                val photoRequest = remember(fullPhotoUrl) {
                    fullPhotoUrl?.takeIf { it.isNotBlank() }?.let {
                        buildProfilePhotoRequest(ctx, it)
                    }
                }
                // The Box clips to a 56dp circle, and the avatar fills it through matchParentSize.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                ) {
                    AppProfileAvatar(
                        imageModel = photoRequest,
                        fullName = displayName,
                        contentDescription = stringResource(R.string.profile_photo_cd),
                        modifier = Modifier.matchParentSize(),
                        backgroundColor = ProfileAvatarBg,
                        textColor = ProfileBlue,
                        fontSize = 20.sp
                    )
                }
                Spacer(Modifier.size(12.dp))
                // weight(1f) gives the text column only the width left over, so long names
                // ellipsize and the check icon keeps its space.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = displayName,
                        color = ProfileTextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        softWrap = false
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = detailsLine,
                        color = ProfileTextSecondary,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        softWrap = false
                    )
                }
                // Decorative only: a null content description keeps it out of accessibility
                // announcements.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = ProfileBlue,
                    modifier = Modifier.size(22.dp)
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Equal weights split the row evenly between the two 56dp-high buttons, with 14dp between
        // them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onShare,
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProfileBlue)
            ) {
                Text(stringResource(R.string.profile_share_my_profile))
            }

            OutlinedButton(
                onClick = onMonitor,
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = ProfileBlue),
                border = BorderStroke(1.dp, ProfileBlue)
            ) {
                Text(stringResource(R.string.profile_monitor))
            }
        }
    }
}


/**
 * Joins the gender label, the age string and a non-blank city with ", ", dropping nulls. For
 * example, gender "f", no age and city "Oslo" give "<female label>, Oslo". No gender, no age and a
 * blank city give an empty string, so the update-details prompt is shown instead.
 */
@Composable
private fun rememberLocalizedProfileDetails(ui: ProfileHeaderUi): String {
    val genderLabel = localizedProfileGender(ui.genderCode)
    // A null age adds no age entry. A present age is formatted through the profile_age string
    // resource.
    val ageLabel = ui.ageYears?.let { stringResource(R.string.profile_age, it) }
    return listOfNotNull(
        genderLabel,
        ageLabel,
        ui.city?.takeIf { it.isNotBlank() }
    ).joinToString(", ").ifBlank {
        stringResource(R.string.profile_update_details)
    }
}

@Composable
private fun localizedProfileGender(raw: String?): String? {
    // A null, empty or whitespace-only code returns null, so the details line drops the gender
    // entirely.
    val code = raw?.trim().orEmpty()
    if (code.isBlank()) return null
    // Trimming and uppercasing with Locale.US make " male " and "m" match the same branch,
    // independent of the device locale's case rules. Unrecognized codes go to formatGenderLabel in
    // their trimmed original case.
    return when (code.uppercase(Locale.US)) {
        "M", "MALE" -> stringResource(R.string.auth_gender_male)
        "F", "FEMALE" -> stringResource(R.string.auth_gender_female)
        "OTHER" -> stringResource(R.string.profile_gender_other)
        "PREFER_NOT_SAY" -> stringResource(R.string.profile_gender_prefer_not)
        else -> formatGenderLabel(code)
    }
}

/**
 * Confirmation dialog for "Remove sensor" from the profile menu.
 *
 * The parent Composable owns the coordinator and the navigator — see
 * [ProfileScreenHost]'s `onRemoveSensor` handler.
 */
@Composable
private fun RemoveSensorConfirmDialog(
    sensorLabel: String?,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Both buttons are disabled while submitting. onDismissRequest still calls onDismiss, and the
    // host ignores that call during submission.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.profile_remove_sensor_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.profile_remove_sensor_body),
                    color = ProfileTextSecondary,
                    lineHeight = 20.sp
                )
                // The sensor label line appears only when a non-blank label exists, so the body
                // text can stand alone.
                if (!sensorLabel.isNullOrBlank()) {
                    Text(
                        text = sensorLabel,
                        color = ProfileTextPrimary,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !isSubmitting) {
                // The confirm label is chosen from the submitting flag by
                // RemoveSensorConfirmButtonText.
                RemoveSensorConfirmButtonText(isSubmitting)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                Text(stringResource(R.string.action_cancel))
            }
        }
    )
}

/** The card that opens the CGM packages. */
@Composable
private fun ProtectPlanCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable is applied to the incoming modifier, so the whole card, including its padding,
    // opens the packages screen.
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = ProfileBlue)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 26.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, tint = Color.White)
            Text(
                text = stringResource(R.string.profile_protect_plan),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = Color.White
            )
        }
    }
}

@Composable
private fun SettingsMenuCard(
    rows: List<ProfileMenuRow>,
    modifier: Modifier = Modifier
) {
    // White card holding the menu rows, separated by inset hairline dividers.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column {
            // A divider follows every row except the last. With three rows, lastIndex is 2, so
            // dividers come after rows 0 and 1 only.
            rows.forEachIndexed { index, row ->
                SettingsMenuRow(row = row)
                if (index != rows.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        color = ProfileDivider,
                        thickness = 0.5.dp
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingsMenuRow(row: ProfileMenuRow) {
    // clickable comes before padding, so the touch target includes the padding. heightIn keeps
    // each row at least 67dp tall even with short titles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 67.dp)
            .clickable(onClick = row.onClick)
            .padding(horizontal = 26.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = row.title,
            color = row.textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.weight(1f)
        )
        // The arrow uses the row's text color at 75% alpha, so orange rows also get an orange
        // arrow.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = row.textColor.copy(alpha = 0.75f)
        )
    }
}

/**
 * The tall preview height fits the whole menu. Default parameters leave the header as placeholders
 * and hide the remove-sensor row.
 */
@Preview(showBackground = true, heightDp = 1400)
@Composable
fun ProfileContentPreview() {
    MaterialTheme {
        ProfileContent(
            onOpenContacts = {},
            onOpenSelectProfile = {},
            onAlertSettings = {},
            onPersonalSettings = {},
            onLanguageSettings = {},
            onSharedWith = {},
            onIncomingShares = {},
            onHelpCenter = {},
            onContactUs = {},
            onOpenPackages = {},
            onMyPackages = {},
            onSystemPermissions = {},
            onGlucoseReadings = {},
            onSensor14DayReport = {},
            onLogout = {}
        )
    }
}
