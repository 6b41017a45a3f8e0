/*
 * Click action bound to one blood group at construction; invoking it makes that group the shared
 * selection.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.DonorBloodGroup

internal class SelectGroupAction(
    private val group: DonorBloodGroup,
    private val selectedGroup: MutableState<DonorBloodGroup>
) : () -> Unit {
    override fun invoke() {
        selectedGroup.value = group
    }
}
