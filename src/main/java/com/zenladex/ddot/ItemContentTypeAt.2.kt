package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal class ItemContentTypeAt(private val contentType: (WellnessRecord) -> Any?, private val items: List<WellnessRecord>) :
    (Int) -> Any? {
    /**
     * Same index bounds as ItemKeyAt, but a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
