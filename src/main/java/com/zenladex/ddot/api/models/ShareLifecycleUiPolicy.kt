/*
 * Decides which lifecycle actions a share offers in a list view. Server-sent action names win when
 * any of them parse. Otherwise fixed defaults apply, keyed on status and direction.
 */
package com.zenladex.ddot.api.models

object ShareLifecycleUiPolicy {
  fun visibleActions(
    share: ShareDto,
    view: ShareListView,
  ): List<ShareAvailableAction> =
    share.availableActions
      ?.mapNotNull(::parseShareAvailableAction)
      ?.distinct()
      ?.takeIf { it.isNotEmpty() }
      ?: legacyDefaultActions(share.status, view)

  fun legacyDefaultActions(
    status: ShareStatus,
    view: ShareListView,
  ): List<ShareAvailableAction> =
    when (view) {
      ShareListView.INCOMING ->
        when (status) {
          ShareStatus.PENDING ->
            listOf(
              ShareAvailableAction.ACCEPT,
              ShareAvailableAction.REJECT,
            )
          ShareStatus.ACCEPTED -> listOf(ShareAvailableAction.REMOVE)
          else -> emptyList()
        }
      ShareListView.OUTGOING ->
        when (status) {
          ShareStatus.PENDING -> listOf(ShareAvailableAction.CANCEL)
          ShareStatus.ACCEPTED ->
            listOf(
              ShareAvailableAction.REVOKE,
              ShareAvailableAction.UPDATE_PERMISSIONS,
            )
          else -> emptyList()
        }
    }
}
