/*
 * Loads a share's alert settings through the repository, keyed by its shared profile id.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.zenladex.ddot.api.models.ShareDto

/**
 * A null share gives a null id, which is still passed on.
 */
private suspend fun fetchAlertSettings(
    repository: SharedProfileRepository,
    share: ShareDto?,
): AlertSettingsDto? = repository.getAlertSettings(share?.sharedProfileId)
