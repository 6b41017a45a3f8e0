/*
 * Shows a six-digit code entry screen and links it to navigation and an auth repository.
 * OtpVerificationScreen owns the loading and error state and the coroutine scope. It hands
 * OtpVerificationContent callbacks that launch verifyOtpAndNavigate or requestOtp, while the
 * content only reports events upward and draws what it is given. Inside the content, six
 * one-character fields feed a snapshotFlow that submits the joined code once every box is filled
 * and nothing is loading. A self-restarting effect counts down 30 seconds before the resend link
 * appears, and OtpDigitField draws each box and its underline from its own focus state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * HeaderBlue is internal, so other files in the module can use it, while the other colors are
 * private to this file; BorderFocused has the same value and also colors the text cursor in
 * OtpDigitField.
 */
internal val HeaderBlue = Color(0xFF0A6BA3)
private val BorderFocused = Color(0xFF0A6BA3)
private val BorderUnfocused = Color(0xFF803A45)
private val ChangeButtonColor = Color(0xFFEA850F)
private val DescriptionColor = Color(0xFF7A7A7A)
private val LightBlueBackground = Color(0xFFEEF4FF)

@Composable
fun OtpVerificationScreen(
    navController: NavHostController,
    phoneNumber: String,
    countryCode: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The repository is remembered per context, so it is fetched again only if LocalContext
    // changes between recompositions.
    val repository = remember(context) { AuthRepository.get(context) }
    val scope = rememberCoroutineScope()
    // Both states go to verifyOtpAndNavigate and requestOtp as MutableState holders, not as
    // values, so any change those functions make recomposes the content with the new isLoading and
    // errorMessage.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Back and Change both just pop this screen off the back stack.
    OtpVerificationContent(
        phoneNumber = phoneNumber,
        countryCode = countryCode,
        onBack = { navController.popBackStack() },
        onChangeNumber = { navController.popBackStack() },
        onVerified = { otp ->
            // The backend checks the code; a wrong or expired one leaves this screen with the
            // error shown.
            scope.launch {
                // Each completed code or resend tap launches a new coroutine in the screen's
                // remembered scope, and that scope is cancelled when this composable leaves
                // composition.
                verifyOtpAndNavigate(isLoading, errorMessage, repository, countryCode, phoneNumber, otp, navController)
            }
        },
        onResend = {
            scope.launch { requestOtp(isLoading, errorMessage, repository, countryCode, phoneNumber) }
        },
        isLoading = isLoading.value,
        errorMessage = errorMessage.value,
        modifier = modifier
    )
}

/**
 * Holds only UI-local state (digits, focus, countdown, last submitted code) and reports everything
 * else through callbacks, which lets the preview render it with no-op lambdas.
 */
@Composable
fun OtpVerificationContent(
    phoneNumber: String,
    countryCode: String,
    onBack: () -> Unit,
    onChangeNumber: () -> Unit,
    onVerified: (String) -> Unit,
    onResend: () -> Unit,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    modifier: Modifier = Modifier
) {
    // One state per digit box, indexes 0 to 5; the size 6 must match the focusRequesters list and
    // the index < 5 bound in the field handler below.
    var otpValues = remember { List(6) { mutableStateOf("") } }
    var focusRequesters = remember { List(6) { FocusRequester() } }
    val keyboardController = LocalSoftwareKeyboardController.current
    // canResendOtp starts false and resendTimer starts at 30, so the resend link stays hidden for
    // about the first 30 seconds.
    var canResendOtp by remember { mutableStateOf(false) }
    var resendTimer by remember { mutableStateOf(30) }
    // Holds the last code passed to onVerified, so the same six digits are not sent twice in a
    // row.
    var lastSubmittedOtp by remember { mutableStateOf<String?>(null) }
    // The completion effect below is keyed on Unit and never restarts, so it reads isLoading
    // through this State; snapshotFlow then re-evaluates when loading toggles instead of seeing
    // only the first value.
    val currentIsLoading by rememberUpdatedState(isLoading)

    // Timer for resend OTP
    LaunchedEffect(resendTimer) {
        // The effect is keyed on resendTimer, so each decrement restarts it: 30 becomes 29 after
        // one second, which relaunches the effect, and so on down to 0, where the else branch
        // turns resend on. Setting resendTimer back to 30 from the resend button changes the key
        // again and starts a fresh countdown.
        if (resendTimer > 0 && !canResendOtp) {
            delay(1000)
            resendTimer--
        } else if (resendTimer == 0) {
            canResendOtp = true
        }
    }

    // Check if OTP is complete (only when not loading)
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when this boolean changes. The field handler rejects
        // two-character input, so replacing a digit means clearing it first; that drops the flag
        // to false, and refilling the box makes it emit true again.
        snapshotFlow { otpValues.all { it.value.isNotEmpty() } && !currentIsLoading }
            .collect { isComplete ->
                if (isComplete) {
                    val otpString = otpValues.joinToString("") { it.value }
                    // When a request ends and loading goes back to false with the same digits
                    // still entered, the flag turns true again; this check keeps, say, 123456 from
                    // being sent a second time. An edited code passes, and so does any code after
                    // lastSubmittedOtp is reset to null.
                    if (otpString != lastSubmittedOtp) {
                        lastSubmittedOtp = otpString
                        keyboardController?.hide()
                        onVerified(otpString)
                    }
                }
            }
    }

    // Auto-focus first field on screen load
    LaunchedEffect(Unit) {
        // Runs once after first composition, waiting 300 ms before asking the first box for focus;
        // recomposition does not run it again.
        delay(300)
        focusRequesters[0].requestFocus()
    }

    // The blue header is 371 dp tall and the card column starts 200 dp down, so the card overlaps
    // the bottom 171 dp of the header. The doctors image is sized 200 by 250 dp before its
    // padding, so it draws into 180 by 180 dp.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LightBlueBackground)
    ) {
        // Header Section
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(371.dp)
                .background(HeaderBlue)
        ) {
            // Back button at top-left
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 20.dp, top = 20.dp)
                    .size(60.dp)
                    .background(Color.White, RoundedCornerShape(11.11.dp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // The back control shows the logo image rather than an arrow, its content
                // description comes from cd_back, and the whole 60 dp white box takes the click.
                Image(
                    painter = painterResource(R.drawable.ddot_logo),
                    contentDescription = stringResource(R.string.cd_back),
                    modifier = Modifier.size(48.89.dp, 45.56.dp),
                    contentScale = ContentScale.Fit
                )
            }

            // Header title
            Text(
                text = stringResource(R.string.auth_control_diabetes),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 20.dp, top = 100.dp),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 30.sp
            )

            // Doctors showcase image
            Image(
                painter = painterResource(R.drawable.doctors_showcase),
                contentDescription = stringResource(R.string.cd_doctors),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(200.dp, 250.dp)
                    .padding(top = 70.dp, end = 20.dp),
                contentScale = ContentScale.Fit
            )
        }

        // White box - starts 200dp from top, fills until bottom
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 200.dp)
                .padding(horizontal = 20.dp)
        ) {
            // The card fills the height left below the 200 dp offset and its body scrolls inside
            // it, so long content scrolls within the card while the header stays put.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(), // Fill until bottom (scrollable content inside)
                shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                val scrollState = rememberScrollState()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState) // Scrollable content inside card
                ) {
                Text(
                    text = stringResource(R.string.auth_enter_otp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(top = 32.dp)
                        .padding(bottom = 16.dp),
                    color = Color.Black,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )

                // Description text
                Text(
                    text = stringResource(R.string.auth_otp_sent),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 16.dp),
                    color = DescriptionColor,
                    fontSize = 14.5.sp
                )

                // Phone number and Change button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 32.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Country code and number are joined with no separator, so +91 and 98765 43210
                    // show as +9198765 43210.
                    Text(
                        text = "$countryCode$phoneNumber",
                        color = Color.Black,
                        fontSize = 16.5.sp,
                        fontWeight = FontWeight.Bold
                    )

                    TextButton(
                        onClick = onChangeNumber,
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.auth_change),
                            color = ChangeButtonColor,
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Inline error message
                if (!errorMessage.isNullOrBlank()) {
                    // Drawn only for a non-null, non-blank message, so an empty string from the
                    // caller adds no gap above the digit boxes.
                    Text(
                        text = errorMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .padding(bottom = 20.dp),
                        color = Color(0xFFD13B2C),
                        fontSize = 14.sp
                    )
                }

                // OTP Input Fields - with small gaps between them
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 32.dp)
                ) {
                    // Each field has weight 1, so the six boxes split the row width left after
                    // five 4 dp gaps, 20 dp in all.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp), // Small gaps between fields
                        verticalAlignment = Alignment.Top
                    ) {
                        otpValues.forEachIndexed { index, value ->
                            OtpDigitField(
                                value = value.value,
                                onValueChange = { newValue ->
                                    if (newValue.length <= 1 && newValue.all { it.isDigit() }) {
                                        // Only an empty string or a single digit is stored. Any
                                        // other edit is dropped and the box keeps its old value,
                                        // for example pasting 123456 or typing a second digit into
                                        // a filled box.
                                        value.value = newValue
                                        // Auto-focus next field
                                        if (newValue.isNotEmpty() && index < 5) {
                                            // Typing a digit moves focus forward, except in the
                                            // last box at index 5, where focus stays put.
                                            focusRequesters[index + 1].requestFocus()
                                        }
                                        // Auto-focus previous field on backspace
                                        if (newValue.isEmpty() && index > 0) {
                                            // Clearing a box moves focus back one box, except in
                                            // the first box.
                                            focusRequesters[index - 1].requestFocus()
                                        }
                                    }
                                },
                                focusRequester = focusRequesters[index],
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }

                // Resend OTP section
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 40.dp)
                ) {
                    if (canResendOtp) {
                        // Resets the countdown and clears lastSubmittedOtp and every digit.
                        // Clearing the digits drops the completion flag to false, and the null
                        // lastSubmittedOtp lets the next filled code be sent even if it matches
                        // the previous one. The button is disabled and shows the loading text
                        // while isLoading is true.
                        TextButton(
                            onClick = {
                                // Resend is allowed whatever the digit boxes hold
                                onResend()
                                canResendOtp = false
                                resendTimer = 30
                                // Clear otp value to allow re-submission
                                lastSubmittedOtp = null
                                otpValues.forEach { it.value = "" }
                                // Focus first OTP field
                                focusRequesters[0].requestFocus()
                            },
                            enabled = !isLoading,
                            content = {
                                Text(
                                    text = if (isLoading) stringResource(R.string.cd_loading) else stringResource(R.string.auth_resend_otp),
                                    color = HeaderBlue,
                                    fontSize = 14.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        )
                    } else {
                        // While counting down, resendTimer is formatted into
                        // auth_resend_otp_seconds, so each one-second decrement recomposes this
                        // text.
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.auth_resend_otp_in),
                                color = DescriptionColor,
                                fontSize = 14.5.sp
                            )
                            Text(
                                text = stringResource(R.string.auth_resend_otp_seconds, resendTimer),
                                color = Color(0xFF686868),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                }
            }
        }
    }
}

/**
 * Wraps a BasicTextField with a numeric keyboard and a custom underline. It keeps no text of its
 * own, so the caller's onValueChange decides what gets stored.
 */
@Composable
fun OtpDigitField(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier
) {
    // Local focus flag fed by onFocusChanged; it only sets the underline's thickness and color.
    var isFocused by remember { mutableStateOf(false) }

    Box(modifier = modifier.height(50.dp)) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { isFocused = it.isFocused },
            textStyle = TextStyle(
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next
            ),
            singleLine = true,
            cursorBrush = SolidColor(BorderFocused),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The decoration box draws no border; the underline is a separate sibling Box
                    // aligned to the bottom.
                    innerTextField()
                }
            }
        )

        // Bottom border line
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .align(Alignment.BottomCenter)
        ) {
            // The outer 2 dp box keeps the full height in place, and the bar inside is 2 dp tall
            // when focused and 1.5 dp otherwise, aligned to the bottom so it grows upward.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isFocused) 2.dp else 1.5.dp) // Thicker when focused
                    .align(Alignment.BottomCenter)
                    .background(if (isFocused) BorderFocused else BorderUnfocused)
            )
        }
    }
}

/**
 * Renders the content with sample values and no-op callbacks. isLoading and errorMessage keep
 * their defaults, so the preview shows the countdown and no error.
 */
@Preview(showBackground = true)
@Composable
fun OtpVerificationContentPreview() {
    MaterialTheme {
        OtpVerificationContent(
            phoneNumber = "98765 43210",
            countryCode = "+91",
            onBack = {},
            onChangeNumber = {},
            onVerified = {},
            onResend = {}
        )
    }
}
