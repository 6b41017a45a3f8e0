// Stand-in for the phone's back camera (CameraX's ProcessCameraProvider) and for ML Kit's barcode
// detector, neither of which runs under Robolectric. The QR scanner screen is left as it is: it still
// asks ProcessCameraProvider for the camera, binds its Preview and ImageAnalysis use cases, and sets
// a QrCodeAnalyzer on the analysis, which asks BarcodeScanning for a detector. These Robolectric
// shadows answer those calls: the camera records the bound use cases, and [QrCameraStandIn.show]
// holds a label (the payload the user types) in front of it, so that each bound analyzer gets a frame
// on its executor, as CameraX would deliver it. The detector reads the label off the frame and
// hands it back as the barcode's raw value, which QrCodeAnalyzer passes to the screen's callback;
// Gs1Parser and the activation then run on it as on a real scan.
// A test names the five shadows below in @Config(shadows = ...) and has Robolectric instrument
// CAMERA_PACKAGES and DETECTOR_PACKAGES (instrumentedPackages), so that the shadows apply to them.
package com.zenladex.ddot.stubs.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object QrCameraStandIn {
    const val CAMERA_PACKAGES = "androidx.camera"
    const val DETECTOR_PACKAGES = "com.google.mlkit.vision"

    internal val bound = mutableListOf<UseCase>()

    /** Holds a label carrying [payload] in front of the camera: every bound analysis gets one frame. */
    fun show(payload: String) {
        bound.filterIsInstance<ImageAnalysis>().forEach { analysis ->
            val shadow = Shadow.extract<ShadowImageAnalysis>(analysis)
            val analyzer = shadow.analyzer ?: return@forEach
            shadow.executor!!.execute { analyzer.analyze(Frame(LabelImage(payload))) }
        }
    }
}

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class ShadowCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(
        ReflectionHelpers.callConstructor(
            ProcessCameraProvider::class.java,
            ClassParameter(Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl"), null),
        ),
    )
}

@Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    @Implementation
    fun unbindAll() = QrCameraStandIn.bound.clear()

    /** The screen ignores the returned Camera, so none is made. */
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        QrCameraStandIn.bound += useCases
        return null
    }
}

@Implements(value = ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    var executor: Executor? = null
    var analyzer: ImageAnalysis.Analyzer? = null

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }
}

@Implements(value = BarcodeScanning::class, isInAndroidSdk = false)
class ShadowBarcodeScanning {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner = LabelReader()
    }
}

/** ML Kit's image wrapper, made without its usage logging (which needs ML Kit's own start-up). */
@Implements(value = InputImage::class, isInAndroidSdk = false)
class ShadowInputImage {
    companion object {
        @JvmStatic
        @Implementation
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = ReflectionHelpers.callConstructor(
            InputImage::class.java,
            ClassParameter(Image::class.java, image),
            ClassParameter(Int::class.javaPrimitiveType, image.width),
            ClassParameter(Int::class.javaPrimitiveType, image.height),
            ClassParameter(Int::class.javaPrimitiveType, rotationDegrees),
            ClassParameter(Matrix::class.java, null),
        )
    }
}

/** A camera frame showing a label. */
private class LabelImage(val label: String) : Image() {
    private val plane = object : Plane() {
        override fun getRowStride() = label.length
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(label.toByteArray())
    }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = label.length
    override fun getHeight() = 1
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    override fun close() = Unit
}

private class Frame(private val image: LabelImage) : ImageProxy {
    private var crop = Rect(0, 0, image.width, image.height)
    override fun close() = Unit
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: crop }
    override fun getFormat() = image.format
    override fun getHeight() = image.height
    override fun getWidth() = image.width
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
    override fun getImage(): Image = image
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
    }
}

/** The detector: a frame that shows a label yields one QR code whose raw value is the label. */
private class LabelReader : BarcodeScanner {
    override fun process(image: InputImage): Task<List<Barcode>> =
        Tasks.forResult(listOfNotNull((image.mediaImage as? LabelImage)?.let { Barcode(LabelCode(it.label)) }))
    override fun process(image: MlImage): Task<List<Barcode>> = Tasks.forResult(emptyList())
    override fun process(bitmap: Bitmap, rotation: Int): Task<List<Barcode>> = Tasks.forResult(emptyList())
    override fun process(image: Image, rotation: Int): Task<List<Barcode>> = process(InputImage.fromMediaImage(image, rotation))
    override fun process(image: Image, rotation: Int, matrix: Matrix): Task<List<Barcode>> = process(image, rotation)
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<List<Barcode>> =
        Tasks.forResult(emptyList())
    override fun getDetectorType() = Detector.TYPE_BARCODE_SCANNING
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun close() = Unit
}

private class LabelCode(private val label: String) : BarcodeSource {
    override fun getFormat() = Barcode.FORMAT_QR_CODE
    override fun getValueType() = Barcode.TYPE_TEXT
    override fun getBoundingBox(): Rect? = null
    override fun getCalendarEvent(): Barcode.CalendarEvent? = null
    override fun getContactInfo(): Barcode.ContactInfo? = null
    override fun getDriverLicense(): Barcode.DriverLicense? = null
    override fun getEmail(): Barcode.Email? = null
    override fun getGeoPoint(): Barcode.GeoPoint? = null
    override fun getPhone(): Barcode.Phone? = null
    override fun getSms(): Barcode.Sms? = null
    override fun getUrl(): Barcode.UrlBookmark? = null
    override fun getWifi(): Barcode.WiFi? = null
    override fun getDisplayValue() = label
    override fun getRawValue() = label
    override fun getRawBytes() = label.toByteArray()
    override fun getCornerPoints(): Array<android.graphics.Point>? = null
}
