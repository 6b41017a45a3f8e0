/*
 * Turns raw server values into share types, normalizing strings and unwrapping action responses.
 */
package com.zenladex.ddot.api.models

import com.google.gson.Gson
import com.google.gson.JsonElement

fun parseShareStatus(raw: String?): ShareStatus =
  when (raw?.trim()?.uppercase()) {
    "PENDING" -> ShareStatus.PENDING
    "ACCEPTED", "ACTIVE", null, "" -> ShareStatus.ACCEPTED
    "REJECTED" -> ShareStatus.REJECTED
    "REVOKED", "CANCELLED" -> ShareStatus.REVOKED
    "REMOVED" -> ShareStatus.REMOVED
    else -> ShareStatus.ACCEPTED
  }

fun parseShareAvailableAction(raw: String): ShareAvailableAction? =
  runCatching { ShareAvailableAction.valueOf(raw.trim().uppercase()) }.getOrNull()

fun decodeShareActionResponse(
  element: JsonElement,
  gson: Gson = Gson(),
): ShareDto {
  val obj = element.asJsonObject
  val shareElement = obj.get("share")
  // Only an object under "share" is unwrapped; otherwise the top-level object is decoded as the
  // share.
  if (shareElement != null && shareElement.isJsonObject) {
    return gson.fromJson(shareElement, ShareDto::class.java)
  }
  return gson.fromJson(obj, ShareDto::class.java)
}
