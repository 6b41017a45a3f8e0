/*
 * Keeps one process-wide snapshot of the user's package entitlements and a module-disabled flag,
 * exposed as read-only state flows; only refresh, which loads through the repository, and clear,
 * which restores both defaults, write them.
 */
package com.zenladex.ddot

import android.content.Context
import com.zenladex.ddot.api.CgmPackageRepository
import com.zenladex.ddot.api.isCgmPackageModuleDisabled
import com.zenladex.ddot.api.models.CgmPackageEntitlement
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CgmEntitlementStore {

    /**
     * Starts empty, so collectors see an empty list until a refresh succeeds.
     */
    private val _entitlements = MutableStateFlow<List<CgmPackageEntitlement>>(emptyList())
    val entitlements: StateFlow<List<CgmPackageEntitlement>> = _entitlements.asStateFlow()

    private val _isModuleDisabled = MutableStateFlow(false)
    val isModuleDisabled: StateFlow<Boolean> = _isModuleDisabled.asStateFlow()

    /**
     * Computed from the current list on each read and not observable; true when any entry is
     * actively covered.
     */
    val hasActivePackageEntitlement: Boolean
        get() = _entitlements.value.any { it.isActivelyCovered }

    suspend fun refresh(context: Context) {
        val repository = CgmPackageRepository.get(context)
        try {
            // Reset first so that a later successful load clears an earlier disabled result.
            _isModuleDisabled.value = false

            // Prefer the active entitlements; when there are none,
            // fall back to the full list of the user's entitlements.
            val active = repository.listActiveEntitlements()
            _entitlements.value = active.ifEmpty {
                repository.listMyEntitlements()
            }
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being swallowed here.
            if (e is CancellationException) throw e
            // Only a disabled module clears the state; other failures keep it.
            if (e.isCgmPackageModuleDisabled()) {
                _isModuleDisabled.value = true
                _entitlements.value = emptyList()
            }
        }
    }

    fun clear() {
        _entitlements.value = emptyList()
        _isModuleDisabled.value = false
    }
}
