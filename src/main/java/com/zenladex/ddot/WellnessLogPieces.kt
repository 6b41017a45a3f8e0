/*
 * Shared Compose building blocks for the wellness log pages: colours, a status chip, a header,
 * bordered sections, tiles, an entry card and a generic page frame. WellnessLogsScreenFrame owns
 * the page state: the records, an error message, the selected record, a create-sheet flag, a
 * loading flag and a refresh counter. A LaunchedEffect keyed on that counter fills the records
 * through the caller's load function. The caller's listContent receives the state holders and
 * returns the LazyColumn builder; it opens the sheet by setting either the selected record or the
 * create flag. The sheet's save callback bumps the counter, which reloads the list.
 */
package com.zenladex.ddot

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.models.WellnessRecord
import kotlin.coroutines.cancellation.CancellationException

// The parts that the sleep, symptoms and recovery log pages share, in the mood log page's look;
// the page frame serves the BMI and blood-pressure log pages too.

internal val WellnessLogInk = Color(0xFF1A1C24)
/**
 * Secondary text colour: subtitles, labels, metric titles and the empty-state icon.
 */
internal val WellnessLogMuted = Color(0xFF737A8A)
/**
 * Accent for the edit button, the new-log bar and the frame's default spinner colour.
 */
internal val WellnessLogPrimary = Color(0xFF096AA3)
/**
 * Fill shared by every section, tile, metric cell and entry card, so they all match.
 */
private val LogTile = Color(0xFFFFFAF0)
/**
 * Hairline border at 6% black, drawn around each tile-style container.
 */
private val LogBorder = Color.Black.copy(alpha = 0.06f)

// The raw status tokens that take the warning tint.
private val WarningStatuses = setOf("Needs care", "Needs rest", "Needs attention", "Monitor", "Room to recover")

/**
 * Localizes the label, but chooses the fill from the raw token. A status of "Monitor" is in
 * WarningStatuses and gets the warning fill; any other string gets the other fill. Warning tokens
 * must therefore be listed unlocalized.
 */
@Composable
private fun WellnessStatusChip(statusTitle: String) {
    // RoundedCornerShape(50) is a 50% corner radius, which makes a pill. The padding comes after
    // the background, so it sits inside the fill.
    Text(
        localizeWellnessStatusChip(statusTitle),
        color = WellnessLogInk,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .background(Color(if (statusTitle in WarningStatuses) 0xFFFFF0E6 else 0xFFF0FAF2), RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 5.dp),
    )
}

/** Title, the log counts and, once a log exists, the latest status beside the page's artwork. */
@Composable
internal fun WellnessLogPageHeader(
    title: String,
    subtitle: String,
    statusTitle: String?,
    @DrawableRes imageRes: Int,
) {
    // The text column takes weight 1f, so the artwork keeps its fixed 84×92 dp and long titles
    // wrap instead.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = WellnessLogInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = WellnessLogMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The chip shows only when the status is neither null nor blank, so a page with no
            // logs shows no empty pill.
            if (!statusTitle.isNullOrBlank()) WellnessStatusChip(statusTitle)
        }
        // Decorative artwork, so it has no content description.
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.width(84.dp).height(92.dp),
        )
    }
}

/** A bordered tile section with a bold title, as the latest and averages cards are. */
@Composable
internal fun WellnessLogSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The outer 18 dp padding comes before the background, which insets the tile from the screen
    // edges. The 14 dp padding after the border keeps the content inside the frame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(LogTile, RectangleShape)
            .border(1.dp, LogBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = WellnessLogInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The caller's content runs in this Column's scope, so its children get the same 12 dp
        // spacing below the title.
        content()
    }
}

/**
 * A small icon, value and label tile. The caller's modifier is applied first, so a caller inside a
 * Row can pass a weight to share the width.
 */
@Composable
internal fun WellnessLogStatTile(
    icon: ImageVector,
    iconColor: Color,
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(LogTile, RoundedCornerShape(14.dp))
            .border(1.dp, LogBorder, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(16.dp))
        // The value is held to one line with an ellipsis, so a long value cannot make tiles in the
        // same row grow unevenly.
        Text(value, color = WellnessLogInk, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(label, color = WellnessLogMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A compact title and value cell. The value is tinted with the caller's accent and cut to one
 * line.
 */
@Composable
internal fun WellnessLogMetric(title: String, value: String, accent: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(LogTile, RoundedCornerShape(12.dp))
            .border(1.dp, LogBorder, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = WellnessLogMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One log entry: its day and time, its status, an edit button and a row of metrics. */
@Composable
internal fun WellnessLogEntryFrame(
    record: WellnessRecord,
    statusTitle: String?,
    editDescription: String,
    onEdit: () -> Unit,
    metrics: @Composable RowScope.() -> Unit,
) {
    // Uses the same frame as WellnessLogSection: inset from the edges, filled, bordered and padded
    // inside.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(LogTile, RectangleShape)
            .border(1.dp, LogBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A blank day label becomes a dash, so the line still renders and keeps the card's
                // height.
                Text(moodDayLabel(record.recordedAt).ifBlank { "—" }, color = WellnessLogInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    AppDateTime.formatApiUtc(record.recordedAt, "h:mm a", "—", java.util.Locale.US),
                    color = WellnessLogMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            if (!statusTitle.isNullOrBlank()) WellnessStatusChip(statusTitle)
            Spacer(Modifier.width(8.dp))
            // The clip comes before the background and clickable, so both the fill and the touch
            // ripple are a 34 dp circle.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(50))
                    .background(WellnessLogPrimary.copy(alpha = 0.1f))
                    .clickable(onClick = onEdit),
                contentAlignment = Alignment.Center,
            ) {
                // editDescription is the button's only accessible label, because the Box itself
                // has none.
                Icon(Icons.Default.Edit, contentDescription = editDescription, tint = WellnessLogPrimary, modifier = Modifier.size(15.dp))
            }
        }
        // The caller's metrics lambda becomes this Row's content. Its cells get 8 dp spacing and
        // can use RowScope weights.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, content = metrics)
    }
}

@Composable
internal fun WellnessLogNewButton(text: String, onClick: () -> Unit) {
    // The two paddings before the background leave margins outside the bar. Padding after
    // clickable makes the whole filled bar the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .padding(top = 4.dp)
            .background(WellnessLogPrimary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
        // weight(1f) stretches the label, which pushes the arrow to the far end.
        Text(
            text,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = Color.White.copy(alpha = 0.85f), modifier = Modifier.size(16.dp))
    }
}

@Composable
internal fun WellnessLogEmptyState(icon: ImageVector, title: String, body: String) {
    // The 36 dp vertical padding centres the icon, title and body in a block when the list has
    // nothing to show.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, contentDescription = null, tint = WellnessLogMuted, modifier = Modifier.size(40.dp))
        Text(title, color = WellnessLogInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = WellnessLogMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A log page: loads the records (again after each save), shows a spinner in [primary] meanwhile,
 * then the list that [listContent] builds from the shared states; tapping an entry or the new-log
 * button opens [sheet] on that record or on none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> WellnessLogsScreenFrame(
    navController: NavHostController,
    title: String,
    modifier: Modifier,
    load: suspend () -> List<T>,
    listContent: @Composable (
        records: MutableState<List<T>>,
        errorMessage: MutableState<String?>,
        selectedRecord: MutableState<T?>,
        showCreateSheet: MutableState<Boolean>,
    ) -> (LazyListScope) -> Unit,
    sheet: @Composable (record: T?, onDismiss: () -> Unit, onSaved: () -> Unit) -> Unit,
    primary: Color = WellnessLogPrimary,
) {
    // These are passed as MutableState holders rather than values, so listContent and the sheet
    // can both read and write them.
    val records = remember { mutableStateOf<List<T>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val selectedRecord = remember { mutableStateOf<T?>(null) }
    val showCreateSheet = remember { mutableStateOf(false) }
    // Starts true, so the first frame shows the spinner rather than a briefly empty list.
    var isLoading by remember { mutableStateOf(true) }
    // Each increment restarts the LaunchedEffect below and cancels any load still running.
    var refreshKey by remember { mutableIntStateOf(0) }

    // A failed load empties the list, so the page shows the error and the empty state.
    LaunchedEffect(refreshKey) {
        // Every run, the first one and each reload after a save, shows the spinner again and
        // clears the previous error.
        isLoading = true
        errorMessage.value = null
        runCatching { load() }
            .onSuccess { records.value = it }
            .onFailure {
                // runCatching would otherwise swallow cancellation. A load cancelled by a new
                // refresh, or by leaving the page, would then wipe the list and set an error.
                if (it is CancellationException) throw it
                records.value = emptyList()
                // A failure with no message stores an empty string, not null. Null is what means
                // "no error" here.
                errorMessage.value = it.message.orEmpty()
            }
        // Runs after either outcome, so the spinner never stays up after a finished load.
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { DetailScreenTopAppBar(title = title, onBack = { navController.popBackStack() }) },
        containerColor = Color(0xFFF2F5FA),
    ) { innerPadding ->
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
        } else {
            // Called on each recomposition of the loaded branch. The lambda it returns is the
            // LazyColumn's item builder.
            val content = listContent(records, errorMessage, selectedRecord, showCreateSheet)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }
    }

    // A non-null selected record means an edit sheet. Otherwise the create flag opens the sheet
    // with a null record.
    if (showCreateSheet.value || selectedRecord.value != null) {
        // Clears both triggers, so the sheet closes whichever of them opened it.
        val dismiss = {
            showCreateSheet.value = false
            selectedRecord.value = null
        }
        // Composed outside the Scaffold's loading branch, so the sheet stays open while a reload
        // shows the spinner.
        ModalBottomSheet(
            onDismissRequest = dismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color.White,
        ) {
            // onSaved only bumps refreshKey to reload; it does not close the sheet. The sheet must
            // call onDismiss itself.
            sheet(selectedRecord.value, dismiss) { refreshKey += 1 }
        }
    }
}
