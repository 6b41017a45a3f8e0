/*
 * Builds the settings rows for shares: a titled white section, plain rows, rows with lifecycle
 * action buttons, and a confirmation dialog for destructive actions. Rows share one two-line text
 * block that takes the spare width, so trailing buttons and chevrons sit at the end. The row
 * reports the chosen ShareAvailableAction through onActionSelected and shows a spinner while
 * actionInProgress is true. ShareConfirmDialog maps a ShareConfirmKind to its title and button
 * strings and picks which name to show.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.models.ShareAvailableAction
import com.zenladex.ddot.api.models.ShareDto
import retrofit2.HttpException

/**
 * These are the text colours for row titles, subtitles and section headers, and the colour of the
 * accept action.
 */
private val ShareRowTitle = Color(0xFF1A1F29)
private val ShareRowSubtitle = Color(0xFF737A8A)
private val ShareRowBlue = Color(0xFF0A6BA3)

/** The server refused the action because the share is no longer in the state it needs (409). */
internal fun Throwable.isShareConflict(): Boolean = (this as? HttpException)?.code() == 409

/** The share is gone, or no longer this user's to act on (404, 410). */
internal fun Throwable.isShareUnavailable(): Boolean = (this as? HttpException)?.code() in setOf(404, 410)

/** A titled white card that holds one list of share rows. */
@Composable
internal fun ShareListSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The header sits outside the card, indented to line up with the card's 16dp inset plus a
    // small offset.
    Text(
        text = title,
        color = ShareRowSubtitle,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 20.dp, top = 20.dp, bottom = 8.dp)
    )
    // clip comes before background, so the white fill and every row drawn inside it get the
    // rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White),
        content = content
    )
}

/** A share's title and subtitle; with [onClick] the whole row opens it. */
@Composable
internal fun ShareRow(title: String, subtitle: String, onClick: (() -> Unit)? = null) {
    // clickable is added only when onClick is given, and before the padding, so the whole padded
    // row reacts to touch.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the texts all the width the trailing icon doesn't use, which pushes the
        // chevron to the end.
        ShareRowTexts(title, subtitle, Modifier.weight(1f))
        // The chevron appears only on clickable rows, as a hint that they open something.
        if (onClick != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = ShareRowSubtitle)
    }
}

/** A share with the lifecycle actions offered for it; a spinner replaces them while one runs. */
@Composable
internal fun LifecycleShareRow(
    title: String,
    subtitle: String,
    actions: List<ShareAvailableAction>,
    actionInProgress: Boolean,
    onActionSelected: (ShareAvailableAction) -> Unit,
    showChevron: Boolean = false,
    onOpenShare: (() -> Unit)? = null,
) {
    // Opening the share is separate from the action buttons: a tap on a button runs its action,
    // and a tap elsewhere on the row calls onOpenShare if one is given.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onOpenShare != null) Modifier.clickable(onClick = onOpenShare) else Modifier)
            .padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ShareRowTexts(title, subtitle, Modifier.weight(1f))
        // While an action runs, the buttons are hidden, so a second action can't be started from
        // this row until actionInProgress turns false.
        if (actionInProgress) {
            CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp), strokeWidth = 2.dp)
        } else {
            // There is one TextButton per action, in list order. An empty list shows no buttons.
            actions.forEach { action ->
                TextButton(onClick = { onActionSelected(action) }) {
                    // ACCEPT is drawn in ShareRowBlue, and every other action uses SettingsRed.
                    Text(
                        shareActionLabel(action),
                        color = if (action == ShareAvailableAction.ACCEPT) ShareRowBlue else SettingsRed
                    )
                }
            }
        }
        // The chevron is controlled by showChevron alone, independent of whether onOpenShare is
        // set.
        if (showChevron) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = ShareRowSubtitle)
    }
}

/**
 * This is the shared title-over-subtitle block. The caller passes the weighted modifier so it can
 * size it inside its own Row.
 */
@Composable
private fun ShareRowTexts(title: String, subtitle: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = ShareRowTitle, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = ShareRowSubtitle, fontSize = 13.sp)
    }
}

@Composable
private fun shareActionLabel(action: ShareAvailableAction): String = stringResource(when (action) {
    ShareAvailableAction.ACCEPT -> R.string.settings_share_action_accept
    ShareAvailableAction.REJECT -> R.string.settings_share_action_decline
    ShareAvailableAction.REMOVE -> R.string.settings_share_action_remove
    ShareAvailableAction.REVOKE -> R.string.settings_share_action_revoke
    ShareAvailableAction.CANCEL -> R.string.settings_share_action_cancel
    ShareAvailableAction.UPDATE_PERMISSIONS -> R.string.settings_share_action_permissions
})

/** Asks before a share is rejected, removed, revoked or cancelled; [onConfirm] runs the action. */
@Composable
internal fun ShareConfirmDialog(confirm: ShareConfirmAction, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Each kind pairs a dialog title with its confirm-button text. CANCEL uses the cancel_request
    // label rather than the row's cancel label.
    val (title, label) = when (confirm.kind) {
        ShareConfirmKind.REJECT -> R.string.settings_share_decline_title to R.string.settings_share_action_decline
        ShareConfirmKind.REMOVE -> R.string.settings_share_remove_title to R.string.settings_share_action_remove
        ShareConfirmKind.REVOKE -> R.string.settings_share_revoke_title to R.string.settings_share_action_revoke
        ShareConfirmKind.CANCEL -> R.string.settings_share_cancel_title to R.string.settings_share_action_cancel_request
    }
    // Tapping outside the dialog and tapping Keep both call onDismiss. Only the confirm button
    // calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        // An incoming share names its sharer; an outgoing one, its recipient.
        text = {
            val incoming = confirm.kind == ShareConfirmKind.REJECT || confirm.kind == ShareConfirmKind.REMOVE
            Text(if (incoming) confirm.share.displayName else confirm.share.recipientName ?: confirm.share.displayName)
        },
        confirmButton = { TextButton(onClick = onConfirm) { ShareConfirmButtonContent(stringResource(label)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_keep)) } }
    )
}
