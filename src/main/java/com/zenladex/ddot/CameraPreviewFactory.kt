/*
 * Builds the camera PreviewView for an AndroidView, using compatible mode, which renders through a
 * TextureView, and FILL_CENTER scaling, which fills the view and crops any overflow evenly on both
 * sides.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.camera.view.PreviewView

private object CameraPreviewFactory : (Context) -> PreviewView {
    override fun invoke(viewContext: Context): PreviewView = PreviewView(viewContext).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }
}
