/*
 * Key function that returns a BpRecord's id; other types throw ClassCastException.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BpRecord

internal object RecordIdGetter : Function1<Any, Any?> {
    override operator fun invoke(it: Any): Any? {
        return (it as BpRecord).id
    }
}
