/*
 * Key selector that uses a doctor's id as its list key.
 */
package com.zenladex.ddot

internal object DoctorIdKey : (DoctorUi) -> String {
    override fun invoke(doctor: DoctorUi): String {
        return doctor.id
    }
}
