/*
 * Holds the repository and six state holders that loadPackages needs, so a caller can start a
 * package load with one suspend call. Each call passes the same MutableState instances, so
 * anything loadPackages writes lands in state that the caller also reads.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.CgmPackageRepository
import com.zenladex.ddot.api.models.CgmStorePackageCard

internal class SubscriptionPackagesLoader(
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val repository: CgmPackageRepository,
    private val packages: MutableState<List<CgmStorePackageCard>>,
    private val isModuleDisabled: MutableState<Boolean>,
    private val selectedId: MutableState<String?>
) {
    /**
     * Must run inside a coroutine and only forwards its fields, keeping no state of its own.
     */
    suspend fun load() {
        loadPackages(
            isLoading = isLoading,
            errorMessage = errorMessage,
            repository = repository,
            packages = packages,
            isModuleDisabled = isModuleDisabled,
            selectedId = selectedId
        )
    }
}
