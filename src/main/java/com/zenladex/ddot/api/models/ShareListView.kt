/*
 * Tells whether a share list shows received shares or sent ones.
 */
package com.zenladex.ddot.api.models

enum class ShareListView {
  INCOMING,
  OUTGOING,
}
