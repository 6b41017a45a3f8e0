/*
 * Turns an image URI into downscaled JPEG bytes by opening the stream twice. The first pass reads
 * only the dimensions, and the second decodes with a sample size derived from them before
 * compressing.
 */
package com.zenladex.ddot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlin.math.ceil
import kotlin.math.max

@Throws(FileNotFoundException::class)
internal fun compressProfilePhoto(
    context: Context,
    uri: Uri,
    maxDimension: Int = 1024,
    quality: Int = 80
): ByteArray? {
    val resolver = context.contentResolver
    // A missing stream, unreadable bounds or a failed decode each return null instead of throwing.
    val inputStream = resolver.openInputStream(uri) ?: return null

    // First pass only reads the image dimensions.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeStream(inputStream, null, bounds)
    inputStream.close()

    val width = bounds.outWidth
    val height = bounds.outHeight
    // Sizes of zero or below mean the bounds pass could not read an image.
    if (width <= 0 || height <= 0) return null

    // Downsample so the longer side fits roughly within maxDimension.
    val sampleSize = ceil(max(width, height).toDouble() / maxDimension.toDouble()).toInt()
        .coerceAtLeast(1)

    // Example: 4000x3000 with maxDimension 1024 gives ceil(3.9) = 4, so the decode is about
    // 1000x750.
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
    }

    // The bounds pass consumed the first stream, so a fresh one is needed for the real decode.
    val resolvedInputStream = resolver.openInputStream(uri) ?: return null
    val bitmap = BitmapFactory.decodeStream(resolvedInputStream, null, options)
    resolvedInputStream.close()

    if (bitmap == null) return null

    val output = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
    return output.toByteArray()
}
