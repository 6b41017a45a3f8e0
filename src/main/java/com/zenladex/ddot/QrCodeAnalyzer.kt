/*
 * CameraX analyzer that runs ML Kit scanning on camera frames and reports the first non-blank QR
 * or Data Matrix value to the callback. Only one frame is scanned at a time. Frames that arrive
 * while a scan is still pending are closed at once, and the busy flag and the frame are released
 * together when the scan finishes, whether it succeeded or failed.
 */
package com.zenladex.ddot

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

internal class QrCodeAnalyzer(
    private val onCodeDetected: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_DATA_MATRIX)
            .build(),
    )
    private val isProcessing = AtomicBoolean(false)

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // Every skipped frame must still be closed, because CameraX delivers no further frames
        // until each ImageProxy has been closed.
        if (mediaImage == null || !isProcessing.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        scanner.process(image)
            .addOnSuccessListener { codes ->
                val rawValue = codes.firstOrNull()?.rawValue?.trim()
                if (!rawValue.isNullOrBlank()) {
                    onCodeDetected(rawValue)
                }
            }
            .addOnCompleteListener {
                // This listener runs on failure as well as success, so a failed scan still clears
                // the flag and closes the frame, letting the next frame be scanned.
                isProcessing.set(false)
                imageProxy.close()
            }
    }
}
