/*
 * Turns a tap into a debug-data export. The manager's share intent is built inside a coroutine and
 * shown through a system chooser. The outcome goes to exportMessage, either a ready message or the
 * failure's display text.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HelpCenterExportAction(
    private val scope: CoroutineScope,
    private val debugExportManager: D3DebugExportManager,
    private val context: Context,
    private val exportMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { debugExportManager.buildShareIntent() }
                .onSuccess { intent ->
                    context.startActivity(
                        Intent.createChooser(intent, context.getString(R.string.settings_help_share_chooser))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    // This is set only after startActivity returns.
                    exportMessage.value = context.getString(R.string.settings_help_export_ready)
                }
                .onFailure { exception ->
                    exportMessage.value = exception.toDisplayMessage()
                }
        }
    }
}
