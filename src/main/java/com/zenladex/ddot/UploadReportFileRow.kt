/*
 * Draws the row for choosing an upload file: a document icon, then the selected file's name or a
 * prompt, then a line of accepted file types, then a trailing arrow. It reads the file name from
 * shared state, so it redraws when that state changes. The row adds no click handler of its own.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.UploadReportFileRow(
    selectedFileName: MutableState<String?>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so contentDescription is null and screen readers skip it.
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            tint = UploadBlue
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) lets the text column take the space left after both icons, which keeps the
        // arrow at the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
        ) {
            // Shows the choose-file prompt while no file is selected; long names are cut to one
            // line with an ellipsis.
            Text(
                text = selectedFileName.value ?: stringResource(R.string.reports_choose_file),
                color = UploadTextPrimary,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = stringResource(R.string.reports_file_types),
                color = UploadTextSecondary,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // A smaller trailing chevron that is mirrored automatically in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = UploadTextSecondary
        )
    }
}
