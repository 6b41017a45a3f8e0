/*
 * Action bound to one CountryUi that, when invoked, selects that country and closes the country
 * dialog through shared Compose state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class CountrySelectAction(
    private val country: CountryUi,
    private val selectedCountry: MutableState<CountryUi>,
    private val showCountryDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedCountry.value = country
        showCountryDialog.value = false
    }
}
