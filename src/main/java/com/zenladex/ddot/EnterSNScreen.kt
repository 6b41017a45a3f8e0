/*
 * Manual entry screen for a sensor's serial number and four-digit factory code. EnterSNScreen
 * keeps the busy flag and error text and passes each submission to
 * D3GuidedEntryCoordinator.submitManualSerial from a coroutine. EnterSNContent keeps the typed
 * text, rebuilds a normalized serial on every recomposition and hands that serial plus the factory
 * code back through onActivated. A ReadyForBleConnect result navigates to the connect route, while
 * the two invalid results show the coordinator's message above the entry card.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * Light background painted behind the whole scrollable form.
 */
private val SerialBg = Color(0xFFF2F5FA)

@Composable
fun EnterSNScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, so the coordinator is looked up once per context instead of on every
    // recomposition.
    val coordinator = remember(context) { D3GuidedEntryCoordinator.get(context) }
    val scope = rememberCoroutineScope()

    var isActivating by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    EnterSNContent(
        onBack = { navController.popBackStack() },
        onActivated = { normalizedSerial, factoryCode ->
            scope.launch {
                try {
                    // The third argument is a callback for the coordinator; isActivating only
                    // turns true when the coordinator calls it, which disables the button and
                    // shows "Preparing…".
                    val result = coordinator.submitManualSerial(
                        normalizedSerial,
                        factoryCode,
                        { isActivating = true },
                    )
                    // Both invalid results surface the coordinator's own message; only
                    // ReadyForBleConnect clears the error and leaves this screen.
                    when (result) {
                        is D3GuidedEntryCoordinator.ManualSerialResult.InvalidSerial -> {
                            errorMessage = result.message
                        }
                        is D3GuidedEntryCoordinator.ManualSerialResult.InvalidFactoryCode -> {
                            errorMessage = result.message
                        }
                        is D3GuidedEntryCoordinator.ManualSerialResult.ReadyForBleConnect -> {
                            errorMessage = null
                            navController.navigate(ConnectD3Routes.route()) {
                                // With inclusive false, entries above "ActivateSensor" are removed
                                // but that route stays, so Back from the connect screen skips this
                                // form when that route is on the stack.
                                popUpTo("ActivateSensor") { inclusive = false }
                            }
                        }
                    }
                } finally {
                    // Runs even if the submit call throws or the coroutine is cancelled, so the
                    // button cannot stay stuck in its busy state.
                    isActivating = false
                }
            }
        },
        isActivating = isActivating,
        errorMessage = errorMessage,
        modifier = modifier,
    )
}

/**
 * Holds the field text itself but takes the busy flag and error from its caller, so the preview
 * can render it without a coordinator.
 */
@Composable
fun EnterSNContent(
    onBack: () -> Unit,
    onActivated: (serialNumber: String, factoryCode: String) -> Unit,
    isActivating: Boolean = false,
    errorMessage: String? = null,
    modifier: Modifier = Modifier,
) {
    // The card shows normalizedSerial, so each edit arrives as already-normalized text plus the
    // new keystroke and is cleaned again.
    var serialNumber by remember { mutableStateOf("") }
    var factoryCode by remember { mutableStateOf("") }

    // Normalize: remove dashes, uppercase, keep letters and digits, insert "-" after the 7th character
    val cleaned = serialNumber
        .replace("-", "")
        .uppercase()
        .filter { it.isLetterOrDigit() }

    // Example: typing "ab-c1234567" cleans to "ABC1234567" (10 chars), giving "ABC1234-567"; seven
    // or fewer cleaned characters get no dash.
    val normalizedSerial = if (cleaned.length > 7) {
        cleaned.take(7) + "-" + cleaned.drop(7)
    } else {
        cleaned
    }

    // Rebuilt when the serial or callback changes; factoryCode is read from its state when the
    // lambda runs.
    val handleActivate = remember(normalizedSerial, onActivated) {
        { onActivated(normalizedSerial, factoryCode) }
    }

    // Outer Box provides the screen background
    Box(modifier = modifier.fillMaxSize().background(SerialBg)) {
        // Scrollable column that stays above the keyboard
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top spacing
            Spacer(Modifier.height(40.dp))

            Text(
                text = "Enter Serial Number",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Black,
            )

            Text(
                text = "Enter your sensor's serial number and 4-digit factory code from the packaging",
                modifier = Modifier.padding(top = 8.dp),
                color = Color.Gray,
                fontSize = 16.sp,
            )

            Spacer(Modifier.height(20.dp))

            // Blank messages are treated like null, so an empty string from a result shows no
            // error line.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = Color(0xFFD13B2C),
                    fontSize = 14.sp,
                )
            }

            SerialEntryCardUi(
                serialNumber = normalizedSerial,
                onValueChange = { serialNumber = it },
                factoryCode = factoryCode,
                onFactoryCodeChange = { factoryCode = it },
                onActivate = handleActivate,
                enabled = normalizedSerial.isNotBlank() && factoryCode.length == 4 && !isActivating,
                buttonLabel = if (isActivating) "Preparing…" else "Continue",
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Defaults leave isActivating false and no error, so the button reads "Continue" but stays
 * disabled with both fields empty.
 */
@Preview
@Composable
fun EnterSNContentPreview() {
    MaterialTheme {
        EnterSNContent(
            onBack = {},
            onActivated = { _, _ -> }
        )
    }
}
