/*
 * Models one share record as Gson deserializes it; the lifecycle timestamps and display names may
 * be absent. Its derived properties parse the raw status again on each read and pick a display
 * label from the optional names. Action checks go to ShareLifecycleUiPolicy.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ShareDto(
  @SerializedName("id") val id: String,
  @SerializedName("sharedProfileId") val sharedProfileId: String,
  @SerializedName("sharerUserId") val sharerUserId: String,
  @SerializedName("recipientUserId") val recipientUserId: String,
  @SerializedName("scope") val scope: String,
  @SerializedName("relationship") val relationship: String,
  @SerializedName("permissions") val permissions: SharePermissionsDto,
  @SerializedName("createdAt") val createdAt: String,
  @SerializedName("updatedAt") val updatedAt: String,
  @SerializedName("status") val statusRaw: String? = null,
  @SerializedName("availableActions") val availableActions: List<String>? = null,
  @SerializedName("acceptedAt") val acceptedAt: String? = null,
  @SerializedName("rejectedAt") val rejectedAt: String? = null,
  @SerializedName("revokedAt") val revokedAt: String? = null,
  @SerializedName("removedAt") val removedAt: String? = null,
  @SerializedName("cancelledAt") val cancelledAt: String? = null,
  @SerializedName("sharerName") val sharerName: String? = null,
  @SerializedName("sharedProfileName") val sharedProfileName: String? = null,
  @SerializedName("sharedProfileType") val sharedProfileType: String? = null,
  @SerializedName("recipientName") val recipientName: String? = null,
  @SerializedName("recipientPhone") val recipientPhone: String? = null,
) {
  /**
   * A missing or unrecognized status reads as ACCEPTED rather than failing.
   */
  val status: ShareStatus get() = parseShareStatus(statusRaw)

  val isPending: Boolean get() = status == ShareStatus.PENDING

  val isAccepted: Boolean get() = status == ShareStatus.ACCEPTED

  /**
   * Takes the first non-null of the sharer, profile and recipient names, else the relationship;
   * with a null sharerName and a sharedProfileName of "Kid", the result is "Kid".
   */
  val displayName: String
    get() = sharerName
      ?: sharedProfileName
      ?: recipientName
      ?: relationship

  /**
   * Server-sent actions take precedence over the legacy defaults for this view.
   */
  fun can(action: ShareAvailableAction, view: ShareListView): Boolean =
    ShareLifecycleUiPolicy.visibleActions(this, view).contains(action)
}
