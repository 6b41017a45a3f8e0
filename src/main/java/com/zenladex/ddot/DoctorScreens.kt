/*
 * Lists doctors from SampleModels and books a visit over three screens: list, details and
 * confirmation. The list puts a doctor id in the details route. The details screen adds the chosen
 * day and time as indices into availableDays and availableTimes. Each screen reads its arguments
 * from its own back stack entry. The confirmation screen turns the indices back into text with
 * getOrNull and shows an unavailable message if any lookup fails.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * Text and background colours shared by the screens in this file; AccentBlue, used for highlights,
 * comes from elsewhere.
 */
private val DoctorInk = Color(0xFF1A1C24)
private val DoctorMuted = Color(0xFF737986)
private val DoctorBackground = Color(0xFFF2F5FA)

/** One doctor in the list: name, specialty, clinic, rating and fee; a click opens the doctor. */
@Composable
internal fun DoctorCardRow(doctor: DoctorUi, onClick: () -> Unit) {
    // The outer padding comes before clip so the gap between cards lies outside the rounded shape,
    // and clickable comes after clip so the press ripple stays inside the corners; the last
    // padding insets the text while the whole card stays clickable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(doctor.name, color = DoctorInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.doctors_specialty_years, doctor.specialty, doctor.experienceYears), color = DoctorMuted, fontSize = 14.sp)
        Text("${doctor.clinicName}, ${doctor.area} · ${doctor.distanceText}", color = DoctorMuted, fontSize = 13.sp)
        Text("★ ${doctor.rating} · ${doctor.priceText}", color = AccentBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun DoctorsListScreen(navController: NavHostController) {
    val doctors = SampleModels.doctors
    Scaffold(
        topBar = { DetailScreenTopAppBar(stringResource(R.string.cd_doctors), onBack = { navController.popBackStack() }) },
        containerColor = DoctorBackground,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(vertical = 10.dp),
        ) {
            // Keys tie each row's state to its doctor rather than its position, and Compose
            // requires them to be unique within the list. DoctorItemContent is built from the
            // whole list and a handler that receives the clicked doctor. It is then invoked with
            // this item scope and the row index to draw the row.
            items(count = doctors.size, key = { DoctorIdKey(doctors[it]) }) { index ->
                DoctorItemContent(doctors) { navController.navigate(DoctorRoutes.doctorDetailsRoute(it.id)) }(this, index)
            }
        }
    }
}

/** A row of choice chips; the selected one is filled. */
@Composable
private fun DoctorSlotChips(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Selection is by position: the chip whose index equals selected is filled, and a selected
    // value outside 0 until options.size fills none. Tapping only reports the index, so the caller
    // must store it for the highlight to move.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(options.size) { index ->
            Text(
                text = options[index],
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (index == selected) AccentBlue else Color.White)
                    .clickable { onSelect(index) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (index == selected) Color.White else DoctorInk,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun DoctorSection(title: String, lines: List<String>) {
    // With an empty lines list only the title is drawn, which the details screen uses as a heading
    // above each chip row.
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = DoctorInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        lines.forEach { Text(it, color = DoctorMuted, fontSize = 14.sp) }
    }
}

/** One doctor with the days and times on offer; booking a chosen slot goes to ConfirmBooking. */
@Composable
internal fun DoctorDetailsScreen(navController: NavHostController) {
    // remember keeps the arguments read at the first composition, so they stay this screen's own
    // after another entry becomes current.
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    // A missing id argument is looked up as an empty id; whenever doctorById gives null, the
    // screen shows only the not-available text.
    val doctor = SampleModels.doctorById(arguments?.getString(DoctorRoutes.doctorIdArg).orEmpty())
    val dayIndex = remember { mutableIntStateOf(0) }
    val timeIndex = remember { mutableIntStateOf(0) }
    Scaffold(
        topBar = { DetailScreenTopAppBar(doctor?.name.orEmpty(), onBack = { navController.popBackStack() }) },
        containerColor = DoctorBackground,
    ) { innerPadding ->
        if (doctor == null) {
            Text(stringResource(R.string.doctors_not_available), Modifier.padding(innerPadding).padding(16.dp), color = DoctorMuted)
            // Leaves the content lambda early, so no card, chips or button are drawn without a
            // doctor.
            return@Scaffold
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            DoctorCardRow(doctor) {}
            DoctorSection(stringResource(R.string.doctors_about), listOf(doctor.about))
            DoctorSection(stringResource(R.string.doctors_timings), doctor.timings)
            DoctorSection(stringResource(R.string.doctors_reviews), doctor.reviewHighlights.map { "• $it" })
            DoctorSection(stringResource(R.string.doctors_choose_day), emptyList())
            DoctorSlotChips(doctor.availableDays, dayIndex.intValue) { dayIndex.intValue = it }
            DoctorSection(stringResource(R.string.doctors_choose_time), emptyList())
            DoctorSlotChips(doctor.availableTimes, timeIndex.intValue) { timeIndex.intValue = it }
            // Only the indices are sent, not the labels. If availableDays is empty, dayIndex is
            // still 0 and is sent; the confirmation screen's getOrNull(0) then returns null and
            // the slot shows as unavailable.
            Button(
                onClick = {
                    navController.navigate(DoctorRoutes.confirmBookingRoute(doctor.id, dayIndex.intValue, timeIndex.intValue))
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentBlue),
            ) {
                Text(stringResource(R.string.doctors_book, doctor.priceText))
            }
        }
    }
}

/** The chosen doctor, day and time; confirming shows the booking as confirmed. */
@Composable
internal fun ConfirmBookingScreen(navController: NavHostController) {
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    val doctor = SampleModels.doctorById(arguments?.getString(DoctorRoutes.doctorIdArg).orEmpty())
    // Bundle.getInt gives 0 for a missing key, so -1 applies only when arguments is null.
    // getOrNull turns -1, or any index past the end, into null, which leads to the unavailable
    // text. Example: index 3 with two available days gives null.
    val day = doctor?.availableDays?.getOrNull(arguments?.getInt(DoctorRoutes.dayIndexArg) ?: -1)
    val time = doctor?.availableTimes?.getOrNull(arguments?.getInt(DoctorRoutes.timeIndexArg) ?: -1)
    val isConfirmed = remember { mutableStateOf(false) }
    Scaffold(
        topBar = { DetailScreenTopAppBar(stringResource(R.string.doctors_confirm_title), onBack = { navController.popBackStack() }) },
        containerColor = DoctorBackground,
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (doctor == null || day == null || time == null) {
                Text(stringResource(R.string.doctors_slot_unavailable), Modifier.padding(horizontal = 16.dp), color = DoctorMuted)
                // Returns from the Column lambda, so the card, appointment summary and confirm
                // button are skipped.
                return@Column
            }
            DoctorCardRow(doctor) {}
            DoctorSection(
                stringResource(R.string.doctors_appointment),
                listOf("$day · $time", "${doctor.clinicName}, ${doctor.area}", stringResource(R.string.doctors_fee, doctor.priceText)),
            )
            Row(Modifier.padding(horizontal = 16.dp)) {
                Button(
                    onClick = { isConfirmed.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentBlue),
                ) {
                    Text(stringResource(R.string.doctors_confirm))
                }
            }
        }
    }
    // Drawn outside the Scaffold so it covers the whole screen; isConfirmed only becomes true
    // after the doctor, day and time were all found.
    if (isConfirmed.value && doctor != null) {
        AlertDialog(
            onDismissRequest = ConfirmBookingDismissAction,
            title = { Text(stringResource(R.string.doctors_booking_confirmed)) },
            text = { Text("${doctor.name} · $day · $time") },
            confirmButton = {
                TextButton(onClick = { navController.popBackStack("DoctorsList", inclusive = false) }) { Text(stringResource(R.string.doctors_done)) }
            },
        )
    }
}
