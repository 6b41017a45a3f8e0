/*
 * Renders a phone-number login form and turns a valid entry into a one-time-code request.
 * PhoneLoginScreen owns the loading and error state, the repository and a coroutine scope, and
 * passes plain values and callbacks into PhoneLoginContent. PhoneLoginContent keeps the form's own
 * state (country, digits, terms checkbox, focus, picker visibility), trims input to ten digits,
 * and enables the button only for a complete number with terms accepted and no request running. A
 * press hands the cleaned digits and dial code back to the screen, which launches submitPhoneLogin
 * with the shared state holders. ClickableTermsText tags the two link spans so that taps on them
 * reach separate callbacks.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Country options shown in the country picker. */
private val countries = listOf(CountryUi("🇮🇳", "+91", R.string.country_india), CountryUi("🇺🇸", "+1", R.string.country_united_states), CountryUi("🇬🇧", "+44", R.string.country_united_kingdom))

/** Header blue color used throughout the screen. */

/** Border color when text field is focused. */
private val BorderFocused = Color(0xFF0A6BA3)

/** Border color when text field is not focused. */
private val BorderUnfocused = Color(0xFFE3E3E6)

/** Button background color when disabled. */
private val ButtonDisabled = Color(0xFF969696)

/** Color for terms agreement text. */
private val TermsTextColor = Color(0xFF333333)

/** Color for terms link text. */
private val TermsLinkColor = Color(0xFF0A6BA3)

/**
 * Phone login screen that handles API integration.
 */
@Composable
fun PhoneLoginScreen(navController: NavHostController, modifier: Modifier = Modifier) {

    // Keying the remembered repository on the context means AuthRepository.get runs again only
    // when a different context is supplied, not on every recomposition.
    val context = LocalContext.current
    val repository = remember(context) { AuthRepository.get(context) }
    // Coroutines launched from this scope are cancelled when the screen leaves the composition, so
    // a request in flight stops if the user navigates away.
    val scope = rememberCoroutineScope()

    // The MutableState holders themselves, not their values, go to submitPhoneLogin so it can
    // write them; reading .value below subscribes this composable, so writes cause recomposition.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Navigation stays in this wrapper: the content only raises callbacks. The back, terms and
    // privacy callbacks pop or push routes directly on navController.
    PhoneLoginContent(
        onBack = { navController.popBackStack() },
        onGetOtp = { phoneNumber, countryCode ->
            // Receives the digits-only number and the dial code separately, for example
            // "9876543210" and "+91"; both become path segments of the OTP route.
            scope.launch { submitPhoneLogin(isLoading, errorMessage, repository, countryCode, phoneNumber, navController) }
        },
        onShowTerms = { navController.navigate("UserAgreement") },
        onShowPrivacy = { navController.navigate("PrivacyPolicy") },
        isLoading = isLoading.value,
        errorMessage = errorMessage.value,
        modifier = modifier
    )
}

/**
 * Phone entry screen for requesting an OTP.
 */
@Composable
fun PhoneLoginContent(
    onBack: () -> Unit,
    onGetOtp: (phoneNumber: String, countryCode: String) -> Unit,
    onShowTerms: () -> Unit,
    onShowPrivacy: () -> Unit = onShowTerms,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    modifier: Modifier = Modifier
) {
    // The country defaults to the first list entry. The state uses remember, not rememberSaveable,
    // so the choice and typed number reset if the activity is recreated.
    var selectedCountry by remember { mutableStateOf(countries[0]) }
    var phoneNumber by remember { mutableStateOf("") }
    // The terms box starts checked, so a fresh screen needs only a complete number to enable the
    // button.
    var isTermsAccepted by remember { mutableStateOf(true) }
    var showCountryDialog by remember { mutableStateOf(false) }
    var isPhoneFocused by remember { mutableStateOf(false) }

    val phoneFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Sanitising happens on each composition rather than in onValueChange. For example, pasting
    // "98765-43210 7" keeps the digits "98765432107" and take(10) gives "9876543210". The write
    // below then triggers another pass, where the two strings match and no further write happens.
    val cleanedPhone = phoneNumber.filter { it.isDigit() }.take(10)
    if (cleanedPhone != phoneNumber) {
        phoneNumber = cleanedPhone
    }
    // The length rule is the same for every country: "+1" and "+44" numbers must also be exactly
    // ten digits. "98765", for example, leaves the button disabled.
    val isPhoneValid = cleanedPhone.length == 10
    // Including !isLoading disables the button while a request is running, which blocks a second
    // submission until the screen clears the flag.
    val isFormEnabled = isPhoneValid && isTermsAccepted && !isLoading

    // The header is 371dp tall, while the form column starts 200dp down. Because the column is
    // drawn later, its rounded white top covers the lower part of the header.
    Box(modifier = modifier.fillMaxSize()) {
        // Top blue background area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(371.dp)
                .background(HeaderBlue)
        ) {
            // Logo positioned in the header.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 20.dp, top = 20.dp)
                    .size(60.dp)
                    .background(Color.White, RoundedCornerShape(11.11.dp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // The logo sits inside the clickable box that calls onBack, so its content
                // description is the back label rather than a description of the image.
                Image(
                    painter = painterResource(id = R.drawable.ddot_logo),
                    contentDescription = stringResource(R.string.cd_back),
                    modifier = Modifier.size(48.89.dp, 45.56.dp),
                    contentScale = ContentScale.Fit
                )
            }

            // Marketing copy positioned on the left side.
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

            // Doctor illustration on the right.
            Image(
                painter = painterResource(id = R.drawable.doctors_showcase),
                contentDescription = stringResource(R.string.cd_doctors),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(200.dp, 250.dp)
                    .padding(start = 0.dp, top = 70.dp, end = 20.dp),
                contentScale = ContentScale.Fit
            )
        }

        // Bottom white form area that pushes gently above the keyboard when opened.
        Column(modifier = Modifier.fillMaxSize().padding(top = 200.dp).imePadding().background(Color.White, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))) {
            // Phone entry heading with horizontal padding.
            Text(
                text = stringResource(R.string.auth_enter_phone),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 32.dp),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Phone number input field with rounded corners, country selector, and horizontal padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
            ) {
                // Phone input background with dynamic border color based on focus state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .border(
                            width = if (isPhoneFocused) 1.5.dp else 0.5.dp,
                            color = if (isPhoneFocused) BorderFocused else BorderUnfocused,
                            shape = RoundedCornerShape(16.dp)
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Country selector clickable area.
                    Box(
                        modifier = Modifier
                            .clickable { showCountryDialog = true }
                            .padding(start = 16.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = selectedCountry.flag,
                                modifier = Modifier.padding(end = 8.dp),
                                fontSize = 18.sp
                            )
                            // The dial code shown here is the same value passed to onGetOtp, so
                            // what the user sees is what gets sent.
                            Text(
                                text = selectedCountry.dialCode,
                                color = Color.Black,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Dropdown arrow.
                            Text(
                                text = "▼",
                                color = Color.Black,
                                fontSize = 10.sp,
                                modifier = Modifier.padding(start = 4.dp)
                            )
                        }
                    }

                    // Small gap between country and text field.
                    Spacer(modifier = Modifier.width(8.dp))

                    // OutlinedTextField for phone number input without border.
                    OutlinedTextField(
                        value = phoneNumber,
                        onValueChange = { phoneNumber = it },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .focusRequester(phoneFocusRequester)
                            .onFocusChanged { focusState ->
                                // Update focus state for border color change.
                                isPhoneFocused = focusState.isFocused
                            },
                        textStyle = TextStyle(
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        ),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Error from the last OTP request, if any.
            if (!errorMessage.isNullOrBlank()) {
                // The error is shown only when the string is non-blank; an empty or
                // whitespace-only message adds no row and no spacer.
                Text(
                    text = errorMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    color = Color(0xFFD13B2C),
                    fontSize = 14.sp
                )
                // This spacer exists only together with the error, so clearing the error moves the
                // checkbox and button back up.
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Terms agreement checkbox and text with clickable links and horizontal padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Checkbox tinted with the link color.
                Checkbox(
                    checked = isTermsAccepted,
                    onCheckedChange = { isTermsAccepted = it },
                    modifier = Modifier.size(20.dp),
                    colors = CheckboxDefaults.colors(
                        checkedColor = TermsLinkColor,
                        uncheckedColor = Color.Gray
                    )
                )

                Spacer(modifier = Modifier.width(8.dp))

                // Terms and privacy text with clickable links and proper styling.
                ClickableTermsText(
                    onTermsClick = onShowTerms,
                    onPrivacyClick = onShowPrivacy,
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Get OTP button, full width with horizontal padding, white text, and blue background.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
            ) {
                // onClick uses cleanedPhone from the latest composition, which already holds the
                // trimmed digits. It hides the soft keyboard before raising the callback;
                // keyboardController may be null, in which case only the callback runs.
                Button(
                    onClick = {
                        // Hide keyboard before proceeding.
                        keyboardController?.hide()
                        onGetOtp(cleanedPhone, selectedCountry.dialCode)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = isFormEnabled,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isFormEnabled) HeaderBlue else ButtonDisabled,
                        contentColor = Color.White,
                        disabledContainerColor = ButtonDisabled,
                        disabledContentColor = Color.White
                    )
                ) {
                    // While isLoading is true, the label switches to the sending text.
                    // isFormEnabled is false at the same time, so the button shows its disabled
                    // colours with that label.
                    Text(
                        text = if (isLoading) stringResource(R.string.action_sending) else stringResource(R.string.auth_get_otp),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(40.dp))
        }
    }

    // Auto-focus the phone input field when screen opens.
    LaunchedEffect(Unit) {
        // Short delay before requesting focus.
        delay(300)
        // Keyed on Unit, the effect runs once each time the content enters the composition and is
        // not rerun on recomposition. Focus is requested after 300 ms; leaving the screen earlier
        // cancels the effect before the request.
        phoneFocusRequester.requestFocus()
    }

    // Country selection dialog.
    if (showCountryDialog) {
        // With usePlatformDefaultWidth set to false, the dialog does not apply the platform's
        // width limits, so fillMaxWidth(0.8f) below takes 80% of the available window width.
        Dialog(
            onDismissRequest = { showCountryDialog = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(16.dp)
            ) {
                Text(
                    text = stringResource(R.string.auth_select_country),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // Each row changes only the selected country and closes the picker. The typed
                // digits are kept, so switching country does not clear the number.
                countries.forEach { country ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                selectedCountry = country
                                showCountryDialog = false
                            }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = country.flag,
                            fontSize = 20.sp,
                            modifier = Modifier.padding(end = 12.dp)
                        )
                        // The row label is the localised country name followed by a space and the
                        // dial code.
                        Text(
                            text = "${stringResource(country.nameRes)} ${country.dialCode}",
                            fontSize = 16.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Clickable terms text component with separate clickable areas for each link.
 */
@Composable
fun ClickableTermsText(
    onTermsClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val termsLink = stringResource(R.string.auth_terms_link)
    val privacyLink = stringResource(R.string.auth_privacy_link)
    // The agreement string is formatted with both link texts as its arguments. The index searches
    // below therefore look for those exact strings inside the result.
    val text = stringResource(R.string.auth_terms_agreement, termsLink, privacyLink)

    // Find the positions of both links.
    val termsStartIndex = text.indexOf(termsLink)
    // indexOf returns the first match or -1. The between-text substring below requires the privacy
    // link to start at or after the end of the terms link.
    val privacyStartIndex = text.indexOf(privacyLink)

    // Create annotated string with clickable links.
    val annotatedText = buildAnnotatedString {
        // If either link text is not found, the whole sentence is appended without annotations, so
        // taps on it do nothing.
        if (termsStartIndex >= 0 && privacyStartIndex >= 0) {
            // Add text before the terms link.
            append(text.substring(0, termsStartIndex))
            // The annotation is pushed before the style, so the first pop ends the colour and the
            // second ends the "terms" tag. Both cover exactly the link characters.
            pushStringAnnotation(tag = "terms", annotation = "terms")
            pushStyle(SpanStyle(color = TermsLinkColor))
            append(termsLink)
            pop()
            pop()

            // Add text between terms and privacy.
            append(text.substring(termsStartIndex + termsLink.length, privacyStartIndex))

            // Add privacy link.
            pushStringAnnotation(tag = "privacy", annotation = "privacy")
            // This mirrors the terms span: colour ends first, then the "privacy" tag, leaving any
            // trailing text unstyled and untagged.
            pushStyle(SpanStyle(color = TermsLinkColor))
            append(privacyLink)
            pop()
            pop()

            // Add remaining text after privacy link.
            if (privacyStartIndex + privacyLink.length < text.length) {
                append(text.substring(privacyStartIndex + privacyLink.length))
            }
        } else {
            // Fallback to plain text if links are not found.
            append(text)
        }
    }

    // ClickableText reports the tapped character offset. A query with start and end both at that
    // offset returns only annotations whose range covers that character.
    ClickableText(
        text = annotatedText,
        modifier = modifier,
        style = TextStyle(
            color = TermsTextColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        ),
        onClick = { offset ->
            // Check if click is on terms link.
            annotatedText.getStringAnnotations(tag = "terms", start = offset, end = offset)
                .firstOrNull()?.let {
                    // This fires only for a tap inside the "terms" span. The two spans do not
                    // overlap, so at most one callback runs per tap.
                    onTermsClick()
                }

            // Check if click is on privacy link.
            annotatedText.getStringAnnotations(tag = "privacy", start = offset, end = offset)
                .firstOrNull()?.let {
                    // A tap on plain text matches neither tag and is ignored.
                    onPrivacyClick()
                }
        }
    )
}

/**
 * The preview relies on the defaults, with no loading, no error and an empty number, so it shows
 * the form with the button disabled.
 */
@Preview(showBackground = true)
@Composable
fun PhoneLoginContentPreview() {
    MaterialTheme {
        PhoneLoginContent(
            onBack = {},
            onGetOtp = { _, _ -> },
            onShowTerms = {},
            onShowPrivacy = {}
        )
    }
}
