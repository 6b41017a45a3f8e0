/*
 * Single stateless function object returning an InsulinLog's id string.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.InsulinLog

private object InsulinLogIdGetter : (InsulinLog) -> String {
    override fun invoke(log: InsulinLog): String = log.id
}
