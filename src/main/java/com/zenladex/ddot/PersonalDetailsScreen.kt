/*
 * Collects a user's name, optional date of birth and gender, then hands them to a submit step that
 * runs in a coroutine. PersonalDetailsScreen holds the saving flag and error message and wires up
 * navigation. PersonalDetailsContent keeps the form fields in its own state, enables Continue once
 * there is a trimmed name and a gender, and formats the picked date twice: once for display and
 * once for sending. Tapping the date box hides the keyboard and opens a platform DatePickerDialog
 * through showDatePicker, whose callback writes the picked day back into the form state.
 * GenderCard draws one selectable option, and the preview renders the form with empty callbacks.
 */
package com.zenladex.ddot

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AuthRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * BorderFocused, ButtonEnabled and TermsLinkColor hold the same value, so the focused outline, the
 * enabled button and the links share one colour.
 */
private val BorderFocused = Color(0xFF0A6BA3)
private val BorderUnfocused = Color(0xFFBFBFBF)
private val ButtonDisabled = Color(0xFF969696)
private val ButtonEnabled = Color(0xFF0A6BA3)
private val TermsTextColor = Color(0xFF333333)
private val TermsLinkColor = Color(0xFF0A6BA3)
/**
 * Internal rather than private, so other files in the module can use the same placeholder colour.
 */
internal val PlaceholderColor = Color(0xFF999999)
private val LightBlueBackground = Color(0xFFEEF4FF)

/**
 * Stateful wrapper: it owns the submit state and navigation, and passes plain callbacks and values
 * down to the stateless PersonalDetailsContent.
 */
@Composable
fun PersonalDetailsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, so the repository is fetched again only if the composition's context
    // changes, not on every recomposition.
    val repo = remember(context) { AuthRepository.get(context) }
    val scope = rememberCoroutineScope()
    // Both states live here rather than in the content, so the coroutine started on Continue can
    // update them and the content recomposes with the new isSubmitting and errorMessage values.
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    PersonalDetailsContent(
        onBack = { navController.popBackStack() },
        onShowTermsInfo = { navController.navigate("UserAgreement") },
        onShowPrivacyInfo = { navController.navigate("PrivacyPolicy") },
        onContinueToTermsReview = { name, dob, gender ->
            // Only success moves on to the user agreement. A failure stays on this screen and
            // shows the message.
            scope.launch { submitPersonalDetails(isSaving, error, repo, name, dob, gender, navController) }
        },
        onWatchVideo = { navController.navigate("WatchVideo") },
        isSubmitting = isSaving.value,
        errorMessage = error.value,
        modifier = modifier
    )
}

/**
 * Stateless except for the form fields themselves. It reports the user's choices through
 * onContinueToTermsReview and only reads the submit progress and error from its parameters.
 */
@Composable
fun PersonalDetailsContent(
    onBack: () -> Unit,
    onShowTermsInfo: () -> Unit,
    onShowPrivacyInfo: () -> Unit = onShowTermsInfo,
    onContinueToTermsReview: (name: String, dob: String?, gender: String?) -> Unit,
    onWatchVideo: () -> Unit = {},
    isSubmitting: Boolean = false,
    errorMessage: String? = null,
    modifier: Modifier = Modifier
) {
    // Plain remember, not rememberSaveable, so the typed name, date and gender are kept across
    // recompositions only while this composable stays in the composition.
    var name by remember { mutableStateOf("") }
    val autoFocusRequester = remember { FocusRequester() }
    var selectedDate by remember { mutableStateOf<Calendar?>(null) }
    var selectedGender by remember { mutableStateOf<GenderUi?>(null) }
    var isDobFocused by remember { mutableStateOf(false) }

    val soft = LocalSoftwareKeyboardController.current
    val context = LocalContext.current

    // Whitespace-only names count as empty (for example "   " trims to ""), the date is optional,
    // and the button also stays disabled while a submit is in flight, which blocks double submits
    // from repeated taps.
    val isButtonEnabled = name.trim().isNotEmpty() && selectedGender != null && !isSubmitting

    // The Unit key makes this run once when the composable enters the composition. After a 300 ms
    // wait it moves focus to the name field, which is the field attached to autoFocusRequester.
    LaunchedEffect(Unit) {
        delay(300)
        autoFocusRequester.requestFocus()
    }

    // Both formats are remembered so a SimpleDateFormat is not rebuilt on every recomposition.
    // This one follows the device locale for display.
    val displayDateFormat = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }
    // Recomputed only when selectedDate changes. Each pick stores a new Calendar, so the key
    // changes, and an empty string means no date yet, which the date box turns into a placeholder.
    val dateText = remember(selectedDate) {
        selectedDate?.let { displayDateFormat.format(it.time) } ?: ""
    }

    // Used only when Continue is pressed. dob is null if no date was picked. Locale.US keeps the
    // digits ASCII whatever the device's locale.
    val apiDateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }

    // Box stacks its children in order, so the white content column, drawn second, sits on top of
    // the header. With a 371 dp header and a 200 dp top padding, the rounded sheet overlaps the
    // header by 171 dp.
    Box(modifier = modifier.fillMaxSize().background(LightBlueBackground)) {
        // Header
        Box(
            modifier = Modifier.fillMaxWidth().height(371.dp).background(HeaderBlue)
        ) {
            // Back button
            Box(
                modifier = Modifier.align(Alignment.TopStart).padding(start = 20.dp, top = 20.dp)
                    .size(60.dp).background(Color.White, RoundedCornerShape(11.11.dp)).clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                // The app logo serves as the back button's icon; its content description comes
                // from the back string so screen readers announce it as back.
                Image(
                    painter = painterResource(id = R.drawable.ddot_logo),
                    contentDescription = stringResource(R.string.cd_back),
                    modifier = Modifier.size(48.89.dp, 45.56.dp),
                    contentScale = ContentScale.Fit
                )
            }

            Text(
                text = stringResource(R.string.auth_control_diabetes), modifier = Modifier.align(Alignment.TopStart)
                    .padding(start = 20.dp, top = 100.dp), color = Color.White,
                fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp
            )

            // Size comes before padding, so the padding eats into the 200 by 250 dp box, leaving
            // 180 by 180 dp for the image itself.
            Image(
                painter = painterResource(id = R.drawable.doctors_showcase),
                contentDescription = stringResource(R.string.cd_doctors),
                modifier = Modifier.align(Alignment.TopEnd)
                    .size(width = 200.dp, height = 250.dp)
                    .padding(top = 70.dp, end = 20.dp),
                contentScale = ContentScale.Fit
            )
        }

        // Content
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 200.dp).imePadding()
                .background(Color.White, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .verticalScroll(rememberScrollState())
        ) {
            // Name Section
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 32.dp)
            ) {
                Text(
                    text = stringResource(R.string.auth_enter_name), modifier = Modifier.padding(bottom = 8.dp),
                    color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
                // Attaching autoFocusRequester here is what the LaunchedEffect above focuses;
                // without this modifier, requestFocus would have no target.
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                        .focusRequester(autoFocusRequester),
                    textStyle = TextStyle(color = Color.Black, fontSize = 18.sp),
                    placeholder = { Text(text = "Your name", color = PlaceholderColor, fontSize = 18.sp) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        focusedBorderColor = BorderFocused,
                        unfocusedBorderColor = BorderUnfocused
                    )
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Date Picker
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
            ) {
                Text(
                    text = stringResource(R.string.auth_enter_dob),
                    modifier = Modifier.padding(bottom = 8.dp), color = Color.Black,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold
                )

                // A clickable Box rather than a text field, so no keyboard opens. The thicker
                // outline only tracks isDobFocused, which this click sets and the picker callback
                // clears.
                Box(
                    modifier = Modifier.fillMaxWidth().height(56.dp).border(
                        width = if (isDobFocused) 1.5.dp else 0.5.dp,
                        color = if (isDobFocused) BorderFocused else BorderUnfocused,
                        shape = RoundedCornerShape(16.dp)
                    ).clickable {
                        // The soft keyboard controller can be null, hence the safe call. The
                        // keyboard is hidden before the dialog opens.
                        soft?.hide() // Hide keyboard
                        isDobFocused = true

                        showDatePicker(context) { picked ->
                            selectedDate = picked
                            // Clearing the flag only after a date arrives keeps the box outlined
                            // as focused while the dialog is on screen.
                            isDobFocused = false
                        }
                    }.background(Color.White, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Shows a fixed sample date in the placeholder colour until a date is picked,
                    // then the formatted date in black.
                    Text(
                        text = dateText.ifEmpty { "09/05/1992" },
                        color = if (dateText.isEmpty()) PlaceholderColor else Color.Black,
                        fontSize = 18.sp, modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Gender Selection
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
            ) {
                Text(
                    text = stringResource(R.string.auth_gender), modifier = Modifier.padding(bottom = 8.dp),
                    color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Both cards write to the same selectedGender state, so picking one deselects
                    // the other; there is no way to clear a choice once it is made.
                    GenderCard(
                        gender = GenderUi.Male,
                        isSelected = selectedGender == GenderUi.Male,
                        onClick = { selectedGender = GenderUi.Male },
                        modifier = Modifier.weight(1f)
                    )
                    GenderCard(
                        gender = GenderUi.Female,
                        isSelected = selectedGender == GenderUi.Female,
                        onClick = { selectedGender = GenderUi.Female },
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            // Hidden for both null and blank messages, so an empty error string from the wrapper
            // takes up no space.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    color = Color(0xFFD13B2C),
                    fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 16.dp)
                )
            }

            // Continue Button
            Button(
                onClick = {
                    val fullName = name.trim()
                    val dob = selectedDate?.let { apiDateFormat.format(it.time) }
                    val genderApi = when (selectedGender) {
                        // Values sent to the profile. The null branch cannot be reached from an
                        // enabled button, because isButtonEnabled requires a gender.
                        GenderUi.Male -> "MALE"
                        // Picking Female in the UI sends the string FEMALE through
                        // onContinueToTermsReview.
                        GenderUi.Female -> "FEMALE"
                        null -> null
                    }
                    onContinueToTermsReview(fullName, dob, genderApi)
                },
                modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 20.dp),
                enabled = isButtonEnabled,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isButtonEnabled) ButtonEnabled else ButtonDisabled
                )
            ) {
                // The label switches to the saving text while isSubmitting is true, which is the
                // same state that disables the button.
                Text(
                    text = if (isSubmitting) stringResource(R.string.action_saving)
                    else stringResource(R.string.action_continue),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The privacy callback falls back to onShowTermsInfo when a caller leaves it out, as
            // the preview does.
            ClickableTermsText(
                onTermsClick = onShowTermsInfo, onPrivacyClick = onShowPrivacyInfo,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp)
            )
        }
    }
}

/**
 * Stateless: the selection lives with the caller, which passes isSelected and decides what onClick
 * changes. The border goes from 0.34 dp to 2 dp and takes the focused colour when selected.
 */
@Composable
fun GenderCard(
    gender: GenderUi,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.height(52.dp).border(
            width = if (isSelected) 2.dp else 0.34.dp,
            color = if (isSelected) BorderFocused else BorderUnfocused,
            shape = RoundedCornerShape(12.dp)
        ).background(Color.White, RoundedCornerShape(12.dp)).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The `when` has no else branch, so each GenderUi value needs its own icon and label
            // here.
            val iconRes = when (gender) {
                GenderUi.Male -> R.drawable.male
                GenderUi.Female -> R.drawable.female
            }
            // The content description uses the value's name rather than the localized label shown
            // next to it.
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = gender.name,
                modifier = Modifier.size(24.dp), contentScale = ContentScale.Fit
            )
            Text(
                text = when (gender) {
                    GenderUi.Male -> stringResource(R.string.auth_gender_male)
                    GenderUi.Female -> stringResource(R.string.auth_gender_female)
                },
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Opens a date picker starting at today's date and reports the picked day.
private fun showDatePicker(context: Context, onDateSelected: (Calendar) -> Unit) {
    // The dialog opens on today's date. Calendar.MONTH is zero-based, and DatePickerDialog uses
    // the same zero-based month, so the value is passed through unchanged.
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH)
    val day = calendar.get(Calendar.DAY_OF_MONTH)

    val picker = DatePickerDialog(
        context,
        { _, selectedYear, selectedMonth, selectedDay ->
            val picked = Calendar.getInstance().apply { set(selectedYear, selectedMonth, selectedDay) }
            onDateSelected(picked)
        },
        year,
        month,
        day
    )
    // Shown without a minimum or maximum date, so the only limits are the dialog's own defaults.
    picker.show()
}

/**
 * Renders the stateless content with no-op callbacks, so the preview needs neither a
 * NavHostController nor the repository.
 */
@Preview(showBackground = true)
@Composable
fun PersonalDetailsContentPreview() {
    // Wraps the form in MaterialTheme so the Material3 button and text fields get a theme in the
    // preview.
    MaterialTheme {
        PersonalDetailsContent(
            onBack = { },
            onShowTermsInfo = { },
            onContinueToTermsReview = { _, _, _ -> },
            onWatchVideo = { }
        )
    }
}
