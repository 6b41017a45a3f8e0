/*
 * Builds the screen for logging a manual blood-glucose reading: a whole mg/dL value held between
 * 20 and 600, a date and time picked through platform dialogs, and a reading-time category.
 * EnterBGManualSheet owns the repository, the saving flag and the error message, and passes a save
 * callback to EnterBGManualContent. EnterBGManualContent keeps the value, date and category in
 * remembered state and hands all three to that callback. The value can be edited in three places
 * (the text field, the stepper and the ruler), and all of them report through one onValueChange.
 * The text field and the ruler each resync from the incoming value in a LaunchedEffect, so the
 * three stay consistent. The ruler maps item index i to the value i + 20.
 */
package com.zenladex.ddot

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.GlucoseRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Shared palette for this screen; EntryBlue is internal so other files in the module can use the
 * same accent.
 */
private val EntryBg = Color(0xFFF2F5FA)
internal val EntryBlue = Color(0xFF0A6BA3)
private val EntryOrange = Color(0xFFEA850F)
private val EntryMuted = Color(0xFF707784)
private val EntryBorder = Color(0xFFF1F3F7)

/**
 * Inclusive bounds applied by the text field, the stepper and the ruler. A ruler index is value
 * minus ManualGlucoseMinValue, so 20 is index 0, 600 is index 580, and the ruler holds 581 items.
 */
private const val ManualGlucoseMinValue = 20
private const val ManualGlucoseMaxValue = 600

/**
 * Navigation entry point. Dismissing the sheet pops the back stack, so Cancel and a finished save
 * both leave this route.
 */
@Composable
fun EnterBGManualScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    EnterBGManualSheet(onDismiss = { navController.popBackStack() }, modifier = modifier)
}

/**
 * Connects the content to saving. isSaving and errorMessage are kept as MutableState objects
 * rather than delegated vars so the holders themselves can be given to the save action, which can
 * then write to them.
 */
@Composable
fun EnterBGManualSheet(
    onDismiss: () -> Unit,
    embeddedInModal: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, so the repository and store lookups run again only when the context
    // changes, not on every recomposition.
    val repository = remember(context) { GlucoseRepository.get(context) }
    val statusStore = remember(context) { SensorStatusStore.get(context) }
    // The scope belongs to this composition, so a save coroutine is cancelled when the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    EnterBGManualContent(
        onBack = onDismiss,
        onSave = { value, millis, readingTime ->
            scope.launch {
                // Read from the state holder when the coroutine runs, not from a value captured at
                // composition. A launch that starts while the flag is already true returns without
                // saving.
                if (isSaving.value) return@launch
                // Builds the action from both state holders, the reading, the status store and
                // onDismiss, then calls it at once with the trailing ().
                EnterBGManualSheetSaveAction(
                    isSaving, errorMessage, repository, value, millis, readingTime, statusStore, onDismiss,
                )()
            }
        },
        isSaving = isSaving.value,
        errorMessage = errorMessage.value,
        embeddedInModal = embeddedInModal,
        modifier = modifier,
    )
}

/** Main content for logging a manual blood-glucose reading. */
@Composable
fun EnterBGManualContent(
    onBack: () -> Unit,
    onSave: (Double, Long, ReadingTimeUi) -> Unit,
    isSaving: Boolean = false,
    errorMessage: String? = null,
    embeddedInModal: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The starting value lies inside 20..600. On first composition it becomes the text field's
    // text and, through initialIndex in GlucoseRuler, the ruler's starting item (104 gives index
    // 84).
    var bgValue by remember { mutableStateOf(104) }
    // Starts at the current time. The picker callback assigns a new Calendar instead of mutating
    // this one, which is what makes state change and the text below reformat.
    var selectedDateTime by remember { mutableStateOf(Calendar.getInstance()) }
    var selectedReadingTime by remember { mutableStateOf(ReadingTimeUi.Fasting) }
    val context = LocalContext.current
    // Recomputed only when a new Calendar is assigned. The pattern shows the day without a leading
    // zero, the abbreviated month, the year and a 12-hour time with its AM/PM marker, all in the
    // default locale.
    val formattedDateTime = remember(selectedDateTime) {
        SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(selectedDateTime.time)
    }

    // Inside a modal the caller's modifier is used unchanged, so the content neither fills the
    // screen nor paints the page background.
    val contentModifier = if (embeddedInModal) {
        modifier
    } else {
        modifier
            .fillMaxSize()
            .background(EntryBg)
    }

    Box(
        modifier = contentModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The white sheet sits at the bottom of the outer box with only its top corners rounded.
        BoxWithConstraints(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                ),
        ) {
            // 360dp is the breakpoint for compact sizes. The input card and the reading-time grid
            // apply the same threshold, each against its own measured width.
            val compactLayout = maxWidth < 360.dp
            val horizontalPadding = if (compactLayout) 16.dp else 20.dp
            val sectionSpacing = if (compactLayout) 14.dp else 16.dp
            val saveButtonHeight = if (compactLayout) 52.dp else 54.dp
            // widthIn caps the column at 520dp and TopCenter centres it on wide screens.
            // verticalScroll makes the whole sheet scroll, and the ruler's nested scroll
            // connection works inside that scroll.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 520.dp)
                    .align(Alignment.TopCenter)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding)
                    .padding(top = 8.dp, bottom = 32.dp),
            ) {
                IosSheetHeader(
                    title = stringResource(R.string.fingerstick_title),
                    actionLabel = stringResource(R.string.fingerstick_cancel),
                    onAction = onBack,
                )
                Spacer(modifier = Modifier.height(if (compactLayout) 14.dp else 18.dp))
                // Every edit path in the card (typing, stepper, ruler) ends in this single
                // assignment.
                BloodGlucoseInputCard(
                    value = bgValue,
                    onValueChange = { bgValue = it },
                )
                Spacer(modifier = Modifier.height(sectionSpacing))
                // The one-argument overload is called, so the dialogs open at the current time
                // rather than at selectedDateTime.
                DateInputCardUi(
                    title = stringResource(R.string.fingerstick_date),
                    dateText = formattedDateTime,
                    onClick = { showDateTimePicker(context) { selectedDateTime = it } },
                )
                Spacer(modifier = Modifier.height(sectionSpacing))
                ReadingTimeGrid(
                    selected = selectedReadingTime,
                    onSelected = { selectedReadingTime = it },
                )
                Spacer(modifier = Modifier.height(if (compactLayout) 18.dp else 20.dp))
                // Shown only when the message has visible characters; null, empty and
                // whitespace-only messages take no space.
                if (!errorMessage.isNullOrBlank()) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFD13B2C),
                        fontSize = 14.sp,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }
                // Sends the value as a Double, the calendar's epoch milliseconds and the chosen
                // category. The button is disabled while isSaving is true.
                Button(
                    onClick = { onSave(bgValue.toDouble(), selectedDateTime.timeInMillis, selectedReadingTime) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(saveButtonHeight),
                    enabled = !isSaving,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = EntryBlue),
                ) {
                    // While a save is in progress the button keeps its size but shows an empty
                    // label.
                    Text(if (isSaving) "" else stringResource(R.string.fingerstick_save))
                }
                Spacer(modifier = Modifier.height(if (compactLayout) 16.dp else 20.dp))
                // Static guidance card whose title and two bullet lines come from string
                // resources.
                InfoCard(
                    title = stringResource(R.string.fingerstick_normal_range),
                    lines = listOf(
                        stringResource(R.string.fingerstick_info_before),
                        stringResource(R.string.fingerstick_info_after),
                    ),
                )
            }
        }
    }
}

/**
 * Card with an editable glucose value, stepper controls and the scrollable glucose ruler.
 */
@Composable
private fun BloodGlucoseInputCard(value: Int, onValueChange: (Int) -> Unit) {
    // Keep text as editable state so users can freely edit without forced re-clamping.
    var inputValue by remember { mutableStateOf(TextFieldValue(value.toString())) }
    // Drives the border colour and triggers the commit-on-blur logic in onFocusChanged.
    var inputFocused by remember { mutableStateOf(false) }

    // Resyncs the text when the value changes from the stepper or ruler. Text that already matches,
    // or that clamps to the value, is left alone, so the caret does not jump while typing.
    LaunchedEffect(value) {
        val valueText = value.toString()
        // Example: the text "5" clamps to 20. If value is 20 the text stays as typed. If the ruler
        // then moves value to 104, 20 no longer matches, so the text becomes "104" with the caret
        // at the end. Empty text parses to null, which never equals value, so it is replaced.
        if (inputValue.text.toIntOrNull()?.coerceIn(ManualGlucoseMinValue, ManualGlucoseMaxValue) != value) {
            inputValue = TextFieldValue(
                text = valueText,
                selection = TextRange(valueText.length),
            )
        }
    }

    BoxWithConstraints {
        val compactLayout = maxWidth < 360.dp
        val rulerCornerRadius = if (compactLayout) 28.dp else 30.dp
        val cardPadding = if (compactLayout) 12.dp else 15.dp
        val valueSize = if (compactLayout) 32.sp else 36.sp
        val rulerHeight = if (compactLayout) 116.dp else 124.dp

        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(cardPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Each edit strips non-digits and keeps at most three characters ("12a"
                    // becomes "12", "1234" becomes "123"), then puts the caret at the end. Empty
                    // text reports nothing, so the last reported value stays in effect.
                    BasicTextField(
                        value = inputValue,
                        onValueChange = { input ->
                            val filtered = input.text.filter { it.isDigit() }
                            // allow temporary out-of-range text, report the clamped value
                            val limited = if (filtered.length > 3) filtered.take(3) else filtered
                            inputValue = TextFieldValue(
                                text = limited,
                                selection = TextRange(limited.length),
                            )
                            val num = limited.toIntOrNull() ?: return@BasicTextField
                            // Text such as "5" or "700" stays visible until focus leaves, while
                            // 20 or 600 is reported.
                            onValueChange(num.coerceIn(ManualGlucoseMinValue, ManualGlucoseMaxValue))
                        },
                        modifier = Modifier
                            .width(if (compactLayout) 96.dp else 108.dp)
                            .border(
                                width = 1.dp,
                                color = if (inputFocused) EntryBlue else EntryBorder,
                                shape = RoundedCornerShape(12.dp),
                            )
                            .padding(horizontal = 4.dp, vertical = 4.dp)
                            .onFocusChanged { state ->
                                inputFocused = state.isFocused
                                // Commits on blur. For example, "700" reports 600 and the text is
                                // rewritten to "600", and "5" becomes "20". Empty text parses to
                                // null, so neither the value nor the text changes here.
                                if (!state.isFocused) {
                                    val num = inputValue.text.toIntOrNull()?.coerceIn(ManualGlucoseMinValue, ManualGlucoseMaxValue)
                                    if (num != null) {
                                        onValueChange(num)
                                        inputValue = TextFieldValue(
                                            text = num.toString(),
                                            selection = TextRange(num.toString().length),
                                        )
                                    }
                                }
                            },
                        singleLine = true,
                        textStyle = TextStyle(
                            color = EntryBlue,
                            fontSize = valueSize,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The stepper works from the current value, not the typed text. It clamps at
                    // the bounds, so ▲ at 600 reports 600 again and ▼ at 20 reports 20.
                    Column(verticalArrangement = Arrangement.spacedBy(if (compactLayout) 2.dp else 4.dp)) {
                        StepperCircle(text = "▲") {
                            onValueChange((value + 1).coerceAtMost(ManualGlucoseMaxValue))
                        }
                        StepperCircle(text = "▼") {
                            onValueChange((value - 1).coerceAtLeast(ManualGlucoseMinValue))
                        }
                    }
                    Spacer(modifier = Modifier.width(if (compactLayout) 8.dp else 10.dp))
                    Text(
                        "mg/dL",
                        color = Color(0xFF66738A),
                        fontSize = if (compactLayout) 13.sp else 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(modifier = Modifier.height(if (compactLayout) 8.dp else 10.dp))
                // The ruler fills a fixed-height blue rounded box and receives the same value and
                // callback as the rest of the card.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rulerHeight)
                        .background(EntryBlue, RoundedCornerShape(rulerCornerRadius)),
                ) {
                    GlucoseRuler(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

/**
 * A 28dp circular tap target; the whole circle is clickable.
 */
@Composable
private fun StepperCircle(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(Color.White, CircleShape)
            .border(1.dp, Color(0xFFD7DBE4), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = EntryBlue, fontWeight = FontWeight.Bold)
    }
}

/**
 * A horizontal ruler with one fixed-width item per whole value. The item nearest the centre arrow
 * is the selected value, and the ruler syncs in both directions with value.
 */
@Composable
internal fun GlucoseRuler(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val itemWidth = 34.dp
    // Example: 104 clamps to itself and gives index 84. The side padding below centres the first
    // visible item, so item 84 starts under the arrow.
    val initialIndex = (value.coerceIn(ManualGlucoseMinValue, ManualGlucoseMaxValue) - ManualGlucoseMinValue)
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    // Makes a fling settle on an item rather than stopping between ticks.
    val snapFling = rememberSnapFlingBehavior(lazyListState = listState)
    // rememberUpdatedState lets the long-running collector below read the latest callback and
    // value without being restarted.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val currentValue = rememberUpdatedState(value)
    // Consumes the vertical part of mostly horizontal drags so the surrounding scroll stays put.
    val rulerScrollConnection = remember {
        object : NestedScrollConnection {
            /**
             * Example: a drag of (x=12, y=3) is mostly horizontal, so (0, 3) is claimed and no
             * vertical remainder reaches the surrounding scroll. A drag of (x=2, y=9) claims
             * nothing.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                return if (abs(available.x) > abs(available.y)) {
                    Offset(x = 0f, y = available.y)
                } else {
                    Offset.Zero
                }
            }
        }
    }

    // Keyed on listState, so the collector runs for as long as the ruler is composed. snapshotFlow
    // re-reads the centred index as the layout changes while scrolling. Nulls (nothing visible)
    // and repeated indexes are dropped before they are turned into values.
    LaunchedEffect(listState) {
        snapshotFlow { glucoseRulerCenteredIndex(listState) }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { centeredIndex ->
                val centeredValue = centeredIndex + ManualGlucoseMinValue
                // Skipping a value equal to the current one avoids reporting again when a
                // value-driven scroll lands on the item that already matches.
                if (centeredValue != currentValue.value) {
                    currentOnValueChange.value(centeredValue)
                }
            }
    }

    // Follows value changes that come from typing or the stepper. The effect returns early during
    // a user scroll, so the value reported from the drag does not pull the list back under the
    // finger.
    LaunchedEffect(value) {
        if (listState.isScrollInProgress) return@LaunchedEffect
        // Example: typing 250 gives target index 230. scrollToItem places that item at the start
        // of the content area, which the side padding puts under the arrow.
        val targetIndex = value.coerceIn(ManualGlucoseMinValue, ManualGlucoseMaxValue) - ManualGlucoseMinValue
        val centeredIndex = glucoseRulerCenteredIndex(listState)
        if (centeredIndex != targetIndex) {
            listState.scrollToItem(index = targetIndex)
        }
    }

    BoxWithConstraints(modifier = modifier) {
        // Example: at a width of 360dp each side gets 180 - 17 = 163dp, so the first and last
        // ticks can still reach the centre. The value is floored at 0 for very narrow widths.
        val sidePadding = (maxWidth / 2 - itemWidth / 2).coerceAtLeast(0.dp)
        Box(modifier = Modifier.fillMaxSize()) {
            // Fixed centre marker; the list scrolls underneath it.
            Text(
                text = "↓",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp),
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
            )
            LazyRow(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .nestedScroll(rulerScrollConnection)
                    .padding(bottom = 12.dp),
                state = listState,
                contentPadding = PaddingValues(horizontal = sidePadding),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                flingBehavior = snapFling,
            ) {
                // Item position equals tickValue - 20, which matches the index arithmetic above.
                // Only the tick equal to value is drawn as selected, and every multiple of 10 is a
                // major tick.
                items((ManualGlucoseMinValue..ManualGlucoseMaxValue).toList()) { tickValue ->
                    val selected = tickValue == value
                    val major = tickValue % 10 == 0
                    RulerTick(
                        tickValue = tickValue,
                        isSelected = selected,
                        isMajor = major,
                        itemWidth = itemWidth,
                    )
                }
            }
        }
    }
}

/** Index of the visible ruler item closest to the viewport center, or null when nothing is visible. */
internal fun glucoseRulerCenteredIndex(listState: LazyListState): Int? {
    // Works in the list's layout pixels. The viewport centre is the midpoint of its start and end
    // offsets, each item's centre is offset plus half its size, and the item with the smallest
    // absolute distance wins. Example: with a centre of 500, an item at offset 480 with size 40 is
    // at distance 0. On a tie, minByOrNull keeps the first item.
    val layoutInfo = listState.layoutInfo
    val items = layoutInfo.visibleItemsInfo
    if (items.isEmpty()) return null
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    return items.minByOrNull { item ->
        val itemCenter = item.offset + item.size / 2
        abs(itemCenter - viewportCenter)
    }?.index
}

/**
 * The dot is 13dp when selected, 10dp on a major tick and 5dp otherwise. Minor dots are drawn at
 * 0.72 alpha.
 */
@Composable
internal fun RulerTick(
    tickValue: Int,
    isSelected: Boolean,
    isMajor: Boolean,
    itemWidth: Dp,
) {
    Column(
        modifier = Modifier.width(itemWidth),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Bottom,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 24.dp)
                .size(
                    when {
                        isSelected -> 13.dp
                        isMajor -> 10.dp
                        else -> 5.dp
                    },
                )
                .background(
                    Color.White.copy(alpha = if (isMajor || isSelected) 1f else 0.72f),
                    CircleShape,
                ),
        )
        Spacer(modifier = Modifier.height(14.dp))
        // Numbers appear only on multiples of 10, so labels are 10 items, or 340dp, apart. A
        // selected value between labels shows a larger dot but no number.
        Text(
            text = if (isMajor) tickValue.toString() else "",
            color = Color.White,
            fontSize = if (isSelected) 16.sp else 13.sp,
            fontWeight = if (isMajor || isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** Card for selecting date & time. */
@Composable
private fun DateInputCardUi(title: String, dateText: String, onClick: () -> Unit) {
    // The whole card is the tap target for opening the date and time dialogs.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF333333),
            )
            Text(
                text = dateText,
                modifier = Modifier.padding(start = 12.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF333333),
            )
            // The weighted spacer pushes the calendar badge to the far end of the row whatever the
            // text length.
            Spacer(modifier = Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(EntryOrange, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.CalendarMonth,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/** Grid of measurement time options. */
@Composable
private fun ReadingTimeGrid(selected: ReadingTimeUi, onSelected: (ReadingTimeUi) -> Unit) {
    // Rows of three, three and two. Tiles get equal weight within their row.
    val items = listOf(
        listOf(
            ReadingTimeUi.Fasting,
            ReadingTimeUi.PostBreakfast,
            ReadingTimeUi.PostLunch,
        ),
        listOf(
            ReadingTimeUi.PreLunch,
            ReadingTimeUi.PreDinner,
            ReadingTimeUi.PostDinner,
        ),
        listOf(
            ReadingTimeUi.Random,
            ReadingTimeUi.ThreeAm,
        ),
    )
    BoxWithConstraints {
        val compactLayout = maxWidth < 360.dp
        val tileSpacing = if (compactLayout) 6.dp else 8.dp
        val tileVerticalPadding = if (compactLayout) 10.dp else 12.dp
        val tileHorizontalPadding = if (compactLayout) 10.dp else 12.dp
        val bulletSize = if (compactLayout) 9.dp else 10.dp
        val tileTextSize = if (compactLayout) 12.sp else 13.sp

        Column(verticalArrangement = Arrangement.spacedBy(tileSpacing)) {
            items.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(tileSpacing)) {
                    row.forEach { item ->
                        val selectedTile = selected == item
                        // Background and border come before clickable, and padding comes last, so
                        // the tap area and its feedback cover the full tile including its padding.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .background(
                                    if (selectedTile) EntryBlue.copy(alpha = 0.04f) else Color.White,
                                    RoundedCornerShape(10.dp),
                                )
                                .border(
                                    width = if (selectedTile) 1.dp else 0.6.dp,
                                    color = if (selectedTile) EntryBlue else EntryBorder,
                                    shape = RoundedCornerShape(10.dp),
                                )
                                .clickable { onSelected(item) }
                                .padding(horizontal = tileHorizontalPadding, vertical = tileVerticalPadding),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(bulletSize)
                                    .background(
                                        if (selectedTile) EntryBlue else Color(0xFFD9D9D9),
                                        CircleShape,
                                    ),
                            )
                            Text(
                                text = localizeFingerstickReadingTime(item),
                                modifier = Modifier.padding(start = if (compactLayout) 8.dp else 10.dp),
                                color = Color(0xFF313131),
                                fontSize = tileTextSize,
                                fontWeight = if (selectedTile) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                            )
                        }
                    }
                    // In the two-item row a weighted spacer fills the third slot, so those tiles
                    // keep the same width as the tiles in the full rows.
                    if (row.size == 2) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoCard(title: String, lines: List<String>) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = EntryBlue,
                )
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 8.dp),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The 24dp indent equals the 16dp icon plus the 8dp gap before the title, so each
            // bullet lines up with the title text.
            lines.forEach {
                Text(
                    text = "• $it",
                    modifier = Modifier.padding(start = 24.dp, top = 8.dp),
                    color = EntryMuted,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/** Show a DatePicker followed by a TimePicker. */
internal fun showDateTimePicker(context: Context, onDateTimeSelected: (Calendar) -> Unit) =
    showDateTimePicker(context, Calendar.getInstance(), onDateTimeSelected)

/** Show a DatePicker followed by a TimePicker, both opening at [initialCalendar]. */
internal fun showDateTimePicker(context: Context, initialCalendar: Calendar, onDateTimeSelected: (Calendar) -> Unit) {
    // The date dialog opens first. Choosing a date opens the time dialog, which starts at
    // initialCalendar's hour and minute and shows a 12-hour clock (false). Cancelling either
    // dialog never calls onDateTimeSelected, so the earlier selection stays in effect.
    val calendar = initialCalendar
    DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    val selected = Calendar.getInstance().apply {
                        set(year, month, dayOfMonth, hour, minute)
                    }
                    // The result is a fresh Calendar.getInstance() with year, zero-based month,
                    // day, hour and minute set. set() leaves seconds and milliseconds at the
                    // current time's values, and those carry into timeInMillis.
                    onDateTimeSelected(selected)
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false,
            ).show()
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH),
    ).show()
}

/**
 * Design-time preview with no-op callbacks and no saving state.
 */
@Preview(showSystemUi = true)
@Composable
fun EnterBGManualContentPreview() {
    MaterialTheme {
        EnterBGManualContent(onBack = {}, onSave = { _, _, _ -> }, isSaving = false)
    }
}
