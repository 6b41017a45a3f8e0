package com.zenladex.ddot

/** Action that does nothing. */
internal object SystemPermissionsEmptyRequest : Function0<Unit> {
    /**
     * Stateless object, so one shared instance serves every caller.
     */
    override fun invoke() {}
}
