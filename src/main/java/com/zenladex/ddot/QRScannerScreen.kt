/*
 * Runs a scan-or-type flow for a D Dot label. The camera path goes from CameraScannerPreview
 * through bindQrScannerCamera to a QrCodeAnalyzer, which reports text to onCodeDetected. The
 * manual path feeds the text field and its Continue button. Both paths end in activatePayload,
 * which trims the text, records it and calls D3GuidedEntryCoordinator.submitQrPayload in a
 * coroutine. Depending on the result, it either shows an error or navigates to ConnectD3Routes.
 * QRScannerScreen owns the shared state (payload, last submitted payload, activating flag, error)
 * and passes it down to the stateless QRScannerContent, which reports back only through callbacks.
 */
package com.zenladex.ddot

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview as ComposePreview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Colours shared by the scanner frame, overlay and buttons on both the camera and permission
 * layouts.
 */
private val ScannerBlue = Color(0xFF0A6BA3)
private val OverlayBackground = Color(0x30000000)
private val ScanningFrameColor = Color.White

@Composable
fun QRScannerScreen(
    navController: NavHostController,
    onCodeScanned: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context, so the coordinator is fetched again only when the composition's context
    // changes, not on every recomposition.
    val coordinator = remember(context) { D3GuidedEntryCoordinator.get(context) }
    val scope = rememberCoroutineScope()
    // Mirrors the manual text field and is also overwritten with the trimmed payload whenever a
    // submission starts, so camera detections appear in the field.
    var qrPayload by remember { mutableStateOf("") }
    // Trimmed payload of the latest submission. Camera detections equal to it are ignored, so a
    // label held in view is not resubmitted on every frame. It is reset to null after an
    // InvalidPayload result, which lets the same text be submitted again.
    var lastDetectedPayload by remember { mutableStateOf<String?>(null) }
    // True while a submission is in flight. It disables Continue, changes the overlay and button
    // text, and makes activatePayload and the camera callback ignore new payloads.
    var isActivating by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Seeded once from the current permission state and afterwards changed only by the launcher
    // result, so a grant made outside this screen is not picked up until the state is recreated.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // A denial stores false, which keeps the permission layout on screen; a grant switches to the
    // camera layout and starts binding the camera.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
    }

    // All state stays here and QRScannerContent only renders it, so each change to the state vars
    // below recomposes the content with new arguments.
    QRScannerContent(
        hasCameraPermission = hasCameraPermission,
        qrPayload = qrPayload,
        isActivating = isActivating,
        errorMessage = errorMessage,
        onClose = { navController.popBackStack() },
        onRequestPermission = { cameraLauncher.launch(Manifest.permission.CAMERA) },
        onPayloadChange = {
            qrPayload = it
            if (it.trim() != lastDetectedPayload) {
                // An edit clears the error only when its trimmed text differs from the last
                // submitted payload. For example, with "abc" last submitted, typing " abc " keeps
                // the message, while "abd" clears it. After an InvalidPayload result the last
                // payload is null, so any edit clears it.
                errorMessage = null
            }
        },
        onActivate = {
            activatePayload(
                scope = scope,
                isActivating = isActivating,
                setActivating = { isActivating = it },
                setQrPayload = { qrPayload = it },
                setLastDetectedPayload = { lastDetectedPayload = it },
                coordinator = coordinator,
                onCodeScanned = onCodeScanned,
                navController = navController,
                setErrorMessage = { errorMessage = it },
                payload = qrPayload
            )
        },
        onCodeDetected = { payload ->
            if (!isActivating && payload.trim() != lastDetectedPayload) {
                // These delegated vars are read when the camera callback fires, so the checks use
                // current state. The manual Continue path skips the duplicate check and can
                // resubmit the same text.
                activatePayload(
                    scope = scope,
                    isActivating = isActivating,
                    setActivating = { isActivating = it },
                    setQrPayload = { qrPayload = it },
                    setLastDetectedPayload = { lastDetectedPayload = it },
                    coordinator = coordinator,
                    onCodeScanned = onCodeScanned,
                    navController = navController,
                    setErrorMessage = { errorMessage = it },
                    payload = payload
                )
            }
        },
        modifier = modifier
    )
}

/**
 * Shared by the manual and camera paths. The isActivating argument is the flag's value at call
 * time, and the setters write back into the caller's Compose state. It returns at once and does
 * its real work in a coroutine on scope, which is cancelled when the screen leaves composition.
 */
private fun activatePayload(
    scope: CoroutineScope,
    isActivating: Boolean,
    setActivating: (Boolean) -> Unit,
    setQrPayload: (String) -> Unit,
    setLastDetectedPayload: (String?) -> Unit,
    coordinator: D3GuidedEntryCoordinator,
    onCodeScanned: (String) -> Unit,
    navController: NavHostController,
    setErrorMessage: (String?) -> Unit,
    payload: String
) {
    val trimmedPayload = payload.trim()
    // Whitespace-only input such as "   " trims to "" and is dropped, as is any call made while a
    // submission is running; neither case changes any state.
    if (trimmedPayload.isBlank() || isActivating) return

    // The field now shows exactly the text being submitted, even when it came from the camera.
    setQrPayload(trimmedPayload)
    // Recorded before the coroutine starts, so later camera frames with the same text are filtered
    // by the caller straight away.
    setLastDetectedPayload(trimmedPayload)
    scope.launch {
        try {
            // The coordinator receives a callback that raises the activating flag. Result kinds
            // other than the two handled below leave the error and navigation untouched, apart
            // from the flag being cleared in finally.
            when (val result = coordinator.submitQrPayload(trimmedPayload) { setActivating(true) }) {
                is D3GuidedEntryCoordinator.QrPayloadResult.InvalidPayload -> {
                    // Shows the coordinator's message under the text field.
                    setErrorMessage(result.message)
                    // Clears the recorded payload so that the same text can be submitted again
                    // after an invalid result.
                    setLastDetectedPayload(null)
                }
                is D3GuidedEntryCoordinator.QrPayloadResult.ReadyForBleConnect -> {
                    setErrorMessage(null)
                    // The coordinator decides whether onCodeScanned should fire. When it does, it
                    // receives the result's rawQrPayload, not the locally trimmed text.
                    if (result.notifyCodeScanned) {
                        onCodeScanned(result.rawQrPayload)
                    }
                    navController.navigate(ConnectD3Routes.route()) {
                        // Keeps a second copy of the connect destination off the back stack if it
                        // is already on top.
                        launchSingleTop = true
                    }
                }
                else -> {}
            }
        } finally {
            // Runs on every outcome, including an exception from submitQrPayload or cancellation
            // of the scope, so the flag never stays set and Continue is re-enabled.
            setActivating(false)
        }
    }
}

/**
 * Stateless layout that chooses between the camera-plus-manual-entry screen and the permission
 * request screen from hasCameraPermission. It forwards every user action and camera detection
 * through its callbacks.
 */
@Composable
fun QRScannerContent(
    hasCameraPermission: Boolean,
    qrPayload: String,
    isActivating: Boolean,
    errorMessage: String?,
    onClose: () -> Unit,
    onRequestPermission: () -> Unit,
    onPayloadChange: (String) -> Unit,
    onActivate: () -> Unit,
    onCodeDetected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        if (hasCameraPermission) {
            // Scrolls, so the manual entry card and its button stay reachable on short screens or
            // when the keyboard takes space.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF101114))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                // Leaves room at the top for the close icon, which is drawn over this column.
                Spacer(modifier = Modifier.height(72.dp))

                // Fixed 300dp frame whose children are stacked in order: the live preview first,
                // then the translucent overlay, the white border and the hint text on top.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .background(Color.Black, RoundedCornerShape(24.dp))
                ) {
                    // The camera is bound only while this branch is composed, that is, only after
                    // permission is granted.
                    CameraScannerPreview(
                        onCodeDetected = onCodeDetected,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black, RoundedCornerShape(24.dp))
                    )

                    // The 28dp padding insets the white scanning border from the edge of the
                    // preview.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(OverlayBackground, RoundedCornerShape(24.dp))
                            .padding(28.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .border(2.dp, ScanningFrameColor, RoundedCornerShape(24.dp))
                        )

                        // While a submission is running, the hint changes to tell the user the
                        // code was read.
                        Text(
                            text = if (isActivating) {
                                "Code detected. Preparing connection…"
                            } else {
                                "Point the camera at the D Dot QR or DataMatrix label"
                            },
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(16.dp),
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                Card(
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Text(
                            text = "Can't scan? Enter QR / UDI payload manually",
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "Scanning starts automatically. Use manual entry only if the QR or DataMatrix label is damaged.",
                            color = Color(0xFF606977),
                            fontSize = 14.sp
                        )
                        OutlinedTextField(
                            value = qrPayload,
                            onValueChange = onPayloadChange,
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Enter QR code content here") },
                            minLines = 3,
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color.White,
                                unfocusedContainerColor = Color.White,
                                focusedBorderColor = Color(0xFFE5E8EF),
                                unfocusedBorderColor = Color(0xFFE5E8EF)
                            )
                        )

                        // Null, empty and whitespace-only messages are all hidden.
                        if (!errorMessage.isNullOrBlank()) {
                            Text(
                                text = errorMessage,
                                color = Color(0xFFD13B2C),
                                fontSize = 14.sp
                            )
                        }

                        // Disabled for blank input or while activating. activatePayload repeats
                        // both checks, so a stale click still does nothing.
                        Button(
                            onClick = onActivate,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(54.dp),
                            enabled = qrPayload.isNotBlank() && !isActivating,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ScannerBlue,
                                disabledContainerColor = ScannerBlue.copy(alpha = 0.45f)
                            )
                        ) {
                            Text(
                                text = if (isActivating) "Connecting…" else "Continue",
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 16.sp
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }

            // Declared after the column, so it draws on top of it, pinned to the outer Box's
            // top-start corner.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(20.dp)
                    .size(24.dp)
                    .clickable(onClick = onClose),
                tint = Color.White
            )
        } else {
            // Shown whenever permission is missing. It stays up after a denial, because the
            // launcher only writes the returned flag.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = Color.Gray
                )

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = "Camera Access Required",
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "Allow camera access to scan your D Dot QR label.",
                    color = Color(0xFF7A7A7A),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(32.dp))

                // Launches the system permission request. The result comes back through the
                // launcher in QRScannerScreen.
                Button(
                    onClick = onRequestPermission,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ScannerBlue
                    )
                ) {
                    Text(
                        text = "Allow Camera Access",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp
                    )
                }
            }
        }
    }
}

/**
 * Hosts a CameraX PreviewView inside Compose and binds preview and analysis to the current
 * lifecycle owner once the process camera provider is ready.
 */
@Composable
private fun CameraScannerPreview(
    onCodeDetected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the newest callback. The value read when the provider listener runs is the one handed
    // to the analyzer for that binding.
    val latestOnCodeDetected by rememberUpdatedState(onCodeDetected)

    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).apply {
                // Scales the feed to fill the rounded frame and crops the overflow, rather than
                // letterboxing it.
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        },
        modifier = modifier,
        update = { previewView ->
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            cameraProviderFuture.addListener(
                {
                    // The listener runs only after the future completes, so get() returns without
                    // blocking.
                    val cameraProvider = cameraProviderFuture.get()
                    bindQrScannerCamera(
                        context = context,
                        previewView = previewView,
                        cameraProvider = cameraProvider,
                        lifecycleOwner = lifecycleOwner,
                        onCodeDetected = latestOnCodeDetected
                    )
                },
                ContextCompat.getMainExecutor(context)
            )
        }
    )
}

/**
 * Builds a preview use case and an analysis use case, then binds both to the back camera for the
 * given lifecycle. Detections reach onCodeDetected through QrCodeAnalyzer.
 */
private fun bindQrScannerCamera(
    context: Context,
    previewView: PreviewView,
    cameraProvider: ProcessCameraProvider,
    lifecycleOwner: LifecycleOwner,
    onCodeDetected: (String) -> Unit
) {
    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }

    // When frames arrive faster than they are analysed, only the newest waits, so detection works
    // on current images instead of a growing backlog.
    val imageAnalysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
        .also {
            // The analyzer runs on the main executor, so onCodeDetected is called on the main
            // thread and can write Compose state directly.
            it.setAnalyzer(ContextCompat.getMainExecutor(context), QrCodeAnalyzer(onCodeDetected))
        }

    // Clears every use case on this process-wide provider, including those from an earlier update
    // run, so repeated binding starts fresh instead of adding to old use cases.
    cameraProvider.unbindAll()
    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    // Tied to lifecycleOwner, so the camera starts and stops with that lifecycle and is released
    // when it is destroyed.
    cameraProvider.bindToLifecycle(
        lifecycleOwner,
        cameraSelector,
        preview,
        imageAnalysis
    )
}

/**
 * Design-time preview of the granted-permission layout with an empty field, no error, and
 * callbacks that do nothing.
 */
@ComposePreview
@Composable
fun QRScannerContentPreview() {
    MaterialTheme {
        QRScannerContent(
            hasCameraPermission = true,
            qrPayload = "",
            isActivating = false,
            errorMessage = null,
            onClose = {},
            onRequestPermission = {},
            onPayloadChange = {},
            onActivate = {},
            onCodeDetected = {}
        )
    }
}
