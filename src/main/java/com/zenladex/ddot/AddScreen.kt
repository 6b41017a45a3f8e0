/*
 * Builds the screen for adding health entries and devices. AddScreenHost reads the stored device
 * identity into a list of tiles and keeps one visibility flag and one sheet state per modal entry
 * form. It passes navigation or flag-setting callbacks into the stateless AddScreenContent.
 * AddScreenContent turns QuickAddAction values back into those callbacks and renders a header, a
 * horizontally scrolling device row and the section cards from buildQuickAddSections. A tap either
 * navigates by route string or sets a flag, and the host then composes a ModalBottomSheet around
 * the matching form until that form or the sheet clears the flag.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * Semi-transparent white fill shared by every device tile, new or existing.
 */
private val AddTileBg = Color.White.copy(alpha = 0.60f)

/**
 * Owns all mutable state for the screen and wires it to AddScreenContent, so the content
 * composable stays free of navigation and sheet state.
 */
@Composable
fun AddScreenHost(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context, so the store lookup runs again only when the context changes, not on every
    // recomposition.
    val deviceStatusStore = remember(context) { SensorStatusStore.get(context) }
    // Rebuilt on each recomposition. The "new device" tile always comes first. A second tile for
    // the stored device is added only when at least one of deviceId or serialNumber is non-blank.
    // For example, with deviceId null and a non-blank serialNumber, the list has two tiles, and
    // the name comes from formatDeviceDisplayName with both values.
    val devices = buildList {
        add(DeviceTileUi(title = stringResource(R.string.add_device_new), isNew = true))
        if (!deviceStatusStore.deviceId.isNullOrBlank() || !deviceStatusStore.serialNumber.isNullOrBlank()) {
            add(
                DeviceTileUi(
                    title = formatDeviceDisplayName(
                        deviceStatusStore.deviceId,
                        deviceStatusStore.serialNumber
                    ),
                    isNew = false
                )
            )
        }
    }
    // One flag per modal form. Each matching callback below sets its flag to true, and the sheet's
    // dismiss paths set it back to false. These use plain remember rather than rememberSaveable,
    // so an open sheet is not restored if this composition is recreated.
    var insulinModalVisible by remember { mutableStateOf(false) }
    var bmiModalVisible by remember { mutableStateOf(false) }
    var bpModalVisible by remember { mutableStateOf(false) }
    var stoolModalVisible by remember { mutableStateOf(false) }
    var urineModalVisible by remember { mutableStateOf(false) }
    var moodModalVisible by remember { mutableStateOf(false) }
    var sleepModalVisible by remember { mutableStateOf(false) }
    var symptomsModalVisible by remember { mutableStateOf(false) }
    var menstrualModalVisible by remember { mutableStateOf(false) }
    var recoveryModalVisible by remember { mutableStateOf(false) }
    // skipPartiallyExpanded = true makes each sheet open straight to full height with no
    // half-expanded stop. Each sheet has its own state, so opening one does not affect another's.
    val insulinSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val bmiSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val bpSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val stoolSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val urineSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val moodSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sleepSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val symptomsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val menstrualSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val recoverySheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Blood sugar, diet, exercise, medication and devices leave this screen through navigation
    // routes. Every other entry stays here and opens a bottom sheet by setting its flag. All
    // device tiles share onAddDevice, so the stored device tile leads to the same route as the
    // "new device" tile.
    AddScreenContent(
        devices = devices,
        onAddDevice = {
            navController.navigate("WatchVideo")
        },
        onAddBloodSugar = { navController.navigate("EnterBGManual") },
        onAddDiet = { navController.navigate("EnterDiet") },
        onAddExercise = { navController.navigate("EnterExercise") },
        onAddInsulin = { insulinModalVisible = true },
        onAddMedication = { navController.navigate("AddMedication") },
        onAddBmi = { bmiModalVisible = true },
        onAddBloodPressure = { bpModalVisible = true },
        onAddBowel = { stoolModalVisible = true },
        onAddUrine = { urineModalVisible = true },
        onAddMood = { moodModalVisible = true },
        onAddSleep = { sleepModalVisible = true },
        onAddSymptoms = { symptomsModalVisible = true },
        onAddMenstrual = { menstrualModalVisible = true },
        onAddRecovery = { recoveryModalVisible = true },
        modifier = modifier
    )
    // Dismissal by swipe, scrim tap or back goes through onDismissRequest. It clears the same flag
    // as the sheet's own onDismiss, so both paths close it the same way. The transparent container
    // leaves the background to the sheet content.
    if (insulinModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { insulinModalVisible = false },
            sheetState = insulinSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            // The sheet is composed only while the flag is true, so showSheet is passed as a
            // constant true. Closing is left to onDismiss clearing the flag.
            EnterInsulinSheet(showSheet = true, onDismiss = { insulinModalVisible = false })
        }
    }
    if (bmiModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { bmiModalVisible = false },
            sheetState = bmiSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            // The BMI and blood pressure forms are told they are embedded in a modal. The wellness
            // forms below receive only onDismiss.
            EnterBmiSheet(onDismiss = { bmiModalVisible = false }, embeddedInModal = true)
        }
    }
    if (bpModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { bpModalVisible = false },
            sheetState = bpSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            EnterBpSheet(onDismiss = { bpModalVisible = false }, embeddedInModal = true)
        }
    }
    if (stoolModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { stoolModalVisible = false },
            sheetState = stoolSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            // The stool, urine, mood, sleep, symptoms, menstrual and recovery sheets repeat the
            // same pattern: flag, own sheet state, transparent container, 0.28 black scrim.
            EnterStoolWellnessSheet(onDismiss = { stoolModalVisible = false })
        }
    }
    if (urineModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { urineModalVisible = false },
            sheetState = urineSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            EnterUrineWellnessSheet(onDismiss = { urineModalVisible = false })
        }
    }
    if (moodModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { moodModalVisible = false },
            sheetState = moodSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            EnterMoodWellnessSheet(onDismiss = { moodModalVisible = false })
        }
    }
    if (sleepModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { sleepModalVisible = false },
            sheetState = sleepSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            EnterSleepWellnessSheet(onDismiss = { sleepModalVisible = false })
        }
    }
    if (symptomsModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { symptomsModalVisible = false },
            sheetState = symptomsSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            EnterSymptomsWellnessSheet(onDismiss = { symptomsModalVisible = false })
        }
    }
    if (menstrualModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { menstrualModalVisible = false },
            sheetState = menstrualSheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            EnterMenstrualWellnessSheet(onDismiss = { menstrualModalVisible = false })
        }
    }
    if (recoveryModalVisible) {
        ModalBottomSheet(
            onDismissRequest = { recoveryModalVisible = false },
            sheetState = recoverySheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f)
        ) {
            EnterRecoveryWellnessSheet(onDismiss = { recoveryModalVisible = false })
        }
    }
}

/**
 * Stateless layout. Every user action leaves through a callback parameter. devices defaults to
 * empty, in which case the device row renders no tiles but the title above it still shows.
 */
@Composable
fun AddScreenContent(
    devices: List<DeviceTileUi> = emptyList(),
    onAddDevice: () -> Unit,
    onAddBloodSugar: () -> Unit,
    onAddDiet: () -> Unit,
    onAddExercise: () -> Unit,
    onAddInsulin: () -> Unit,
    onAddMedication: () -> Unit,
    onAddBmi: () -> Unit,
    onAddBloodPressure: () -> Unit,
    onAddBowel: () -> Unit,
    onAddUrine: () -> Unit,
    onAddMood: () -> Unit,
    onAddSleep: () -> Unit,
    onAddSymptoms: () -> Unit,
    onAddMenstrual: () -> Unit,
    onAddRecovery: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Maps each QuickAddAction to its callback as one lambda handed to buildQuickAddSections. It
    // is remembered with the 14 entry callbacks as keys, so the same lambda instance is reused
    // until one of them changes identity. onAddDevice is not a key because this mapper never calls
    // it.
    val sendActionSafe = remember(
        onAddBloodSugar,
        onAddInsulin,
        onAddMedication,
        onAddDiet,
        onAddExercise,
        onAddBmi,
        onAddBloodPressure,
        onAddBowel,
        onAddUrine,
        onAddMood,
        onAddSleep,
        onAddSymptoms,
        onAddMenstrual,
        onAddRecovery
    ) {
        { action: QuickAddAction ->
            when (action) {
                // The Calibration action opens the blood sugar entry. Any QuickAddAction not
                // listed falls through to else and does nothing, so a new action offered by
                // buildQuickAddSections needs a branch here before it has any effect.
                QuickAddAction.Calibration -> onAddBloodSugar()
                QuickAddAction.Insulin -> onAddInsulin()
                QuickAddAction.Medication -> onAddMedication()
                QuickAddAction.Diet -> onAddDiet()
                QuickAddAction.Exercise -> onAddExercise()
                QuickAddAction.Bmi -> onAddBmi()
                QuickAddAction.BloodPressure -> onAddBloodPressure()
                QuickAddAction.BowelMovement -> onAddBowel()
                QuickAddAction.Urine -> onAddUrine()
                QuickAddAction.Mood -> onAddMood()
                QuickAddAction.Sleep -> onAddSleep()
                QuickAddAction.Symptoms -> onAddSymptoms()
                QuickAddAction.Menstrual -> onAddMenstrual()
                QuickAddAction.Recovery -> onAddRecovery()
                else -> Unit
            }
        }
    }
    // Profile values for the header and sections. Only isFemale is passed to
    // buildQuickAddSections.
    val userName = rememberCurrentUserName()
    val userPhotoUrl = rememberCurrentUserPhotoUrl()
    val isFemale = rememberProfileHeadline().isFemale

    // Sections are rebuilt on each recomposition from isFemale and the remembered mapper.
    val sections = buildQuickAddSections(isFemale, sendActionSafe)

    // The padding comes after verticalScroll, so the 100dp bottom gap is part of the scrolled
    // content and appears after the last section card.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(QuickAddBackground)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 100.dp)
    ) {
        PageHeader(
            userName = userName,
            subtitle = stringResource(R.string.add_header_subtitle),
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            profilePhotoUrl = userPhotoUrl,
        )

        // The device title is limited to one line and ellipsized instead of wrapping.
        Text(
            text = stringResource(R.string.add_device_title),
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
            color = Color.Black,
            modifier = Modifier.padding(horizontal = 20.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.height(14.dp))

        // horizontalScroll is applied before padding, so the 20dp side insets belong to the
        // scrolled content and move with the tiles. Tiles sit 18dp apart.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every tile gets the same click handler, whether it is the add tile or the stored
            // device.
            devices.forEach { device ->
                DeviceTile(tile = device, onClick = onAddDevice)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Section cards are stacked with 18dp gaps and an 18dp side inset, slightly narrower than
        // the header's 20dp.
        Column(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            sections.forEach { section ->
                QuickAddSectionCard(section = section)
            }
        }
    }
}

/**
 * Draws one 174dp rounded tile with a label under it. clip comes before background and clickable,
 * so both the fill and the click ripple follow the 22dp corners. isNew chooses between a plus icon
 * and a layered logo.
 */
@Composable
private fun DeviceTile(tile: DeviceTileUi, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(174.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(AddTileBg)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            if (tile.isNew) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = QuickAddBlue
                )
            } else {
                // Children are drawn in order, each over the previous one, all centered. The
                // padded pill is 102 + 54 = 156dp tall, which makes this box 156dp tall. The 138dp
                // circle then spans 9dp to 147dp. The visible pill runs from 102dp to 156dp, so it
                // overlaps the circle's lower edge and extends 9dp below it.
                Box(contentAlignment = Alignment.Center) {
                    Box(
                        modifier = Modifier
                            .size(138.dp)
                            .background(Color.White.copy(alpha = 0.55f), CircleShape)
                    )
                    Box(
                        modifier = Modifier
                            .size(118.dp)
                            .background(Color.White.copy(alpha = 0.80f), CircleShape)
                    )
                    // A 999dp corner radius is clamped to half the 28dp width, which gives the
                    // pill fully rounded 14dp ends.
                    Box(
                        modifier = Modifier
                            .padding(top = 102.dp)
                            .size(width = 28.dp, height = 54.dp)
                            .background(Color.White, RoundedCornerShape(999.dp))
                    )
                    // The white 74dp disc is drawn last, so the logo sits above both circles and
                    // the top of the pill.
                    Box(
                        modifier = Modifier
                            .size(74.dp)
                            .background(Color.White, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ddot_logo),
                            contentDescription = null,
                            modifier = Modifier.size(44.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
        }
        // The label sits 12dp under the tile, with the same one-line limit and ellipsis as the
        // section title.
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = tile.title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = QuickAddText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
