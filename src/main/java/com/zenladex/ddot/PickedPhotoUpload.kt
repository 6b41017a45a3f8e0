/*
 * Uploads a picked profile photo and updates the settings state with the result. It raises the
 * uploading flag, clears any earlier error, calls the upload, and then fetches the primary profile
 * to find a photo URL.
 */
package com.zenladex.ddot

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.toDisplayMessage

internal suspend fun uploadPickedPhoto(
    isUploadingPhoto: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    authRepository: AuthRepository,
    uri: Uri,
    context: Context,
    photoUrl: MutableState<String?>,
    selectedPhotoUri: MutableState<Uri?>,
    photoStatusMessage: MutableState<String?>,
    photoStatusIsError: MutableState<Boolean>
) {
    // This flag is lowered at the end on both success and failure.
    isUploadingPhoto.value = true
    errorMessage.value = null
    runCatching { authRepository.uploadProfilePhoto(uri) }
        .onSuccess { response ->
            // Prefer the freshly fetched profile's photo URL, falling back to the upload response.
            val primaryProfile = runCatching { authRepository.getPrimaryProfile() }.getOrNull()
            // The fallback order prefers the profile fetch. If getPrimaryProfile throws, getOrNull
            // yields null and the URL comes from the upload response.
            val canonicalPhotoUrl = primaryProfile?.profilePhotoUrl
                ?: primaryProfile?.photo
                ?: response.profilePhotoUrl
                ?: response.profile.profilePhotoUrl
                ?: response.profile.photo

            // With no usable URL, the picked Uri is kept so the local preview stays, and a syncing
            // message is shown instead.
            if (!canonicalPhotoUrl.isNullOrBlank()) {
                photoUrl.value = canonicalPhotoUrl
                selectedPhotoUri.value = null
                photoStatusMessage.value = context.getString(R.string.settings_photo_updated)
            } else {
                photoStatusMessage.value = context.getString(R.string.settings_photo_syncing)
            }
            photoStatusIsError.value = false
        }
        .onFailure { exception ->
            photoStatusMessage.value = exception.toDisplayMessage()
            // The error flag lets the UI style this message differently from the success and
            // syncing texts.
            photoStatusIsError.value = true
        }
    isUploadingPhoto.value = false
}
