/*
 * Shows a fixed AI report about one patient: a top bar with a back button, then a LazyColumn whose
 * items come from ReportListContent. The screen creates four pieces of UI state and hands the
 * state holders to ReportListContent: the selected tab, the timeline query, the timeline category
 * filter and the clinical grouping. The section composables read this file's fixed lists and wrap
 * their output in AiCard. The timeline and clinical sections receive their state as values plus
 * change callbacks, so the caller owns that state. AiChips and the tab bar highlight the option
 * equal to the current value and only report taps through callbacks.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bloodtype
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * Palette used only by this screen. AiBlue has the same value as the shared AccentBlue.
 */
private val AiBg = Color(0xFFF2F5FA)
private val AiText = Color(0xFF1A1A1A)
private val AiMuted = Color(0xFF737B8C)
private val AiBlue = Color(0xFF0A6BA3)
private val AiRed = Color(0xFFE34234)
private val AiGreen = Color(0xFF489F66)
private val AiOrange = Color(0xFFEA850F)

// The report this screen shows: fixed sample content, not fetched from the backend.
private val aiMetrics = listOf(
    AIMetric("HbA1c", "7.8 %", AiRed, Icons.Filled.Bloodtype),
    AIMetric("Fasting glucose", "142 mg/dL", AiOrange, Icons.Filled.MonitorHeart),
    AIMetric("Medications", "2 active", AiBlue, Icons.Filled.Medication),
    AIMetric("Lab tests", "3 results", AiGreen, Icons.Filled.Science),
)
private val aiSummary = listOf(
    "Type 2 diabetes diagnosed in 2019, managed with oral medication.",
    "Glucose control has worsened over the last quarter: HbA1c rose from 7.1 % to 7.8 %.",
    "Kidney function and lipids are within their reference ranges.",
)
/**
 * Each group pairs a date heading with its events. The timeline section hides any group whose
 * events all fail the current filter and query.
 */
private val aiTimeline = listOf(
    AITimelineGroup(
        "12 Mar 2026",
        listOf(
            AITimelineEvent("HbA1c 7.8 %", "Above the 7 % target", "Lab", "High", "Lab report", "1", "High", AiRed, Icons.Filled.Science),
            AITimelineEvent("Metformin increased", "1000 mg twice daily", "Medication", null, "Prescription", "1", "High", AiBlue, Icons.Filled.Medication),
        ),
    ),
    AITimelineGroup(
        "10 Dec 2025",
        listOf(
            AITimelineEvent("HbA1c 7.1 %", "Near the target", "Lab", null, "Lab report", "2", "Medium", AiOrange, Icons.Filled.Science),
        ),
    ),
)
private val aiLabs = listOf(
    AILab("HbA1c", "7.8", "%", "< 7.0", "12 Mar 2026", "Lab report", "High"),
    AILab("Creatinine", "0.9", "mg/dL", "0.6–1.2", "12 Mar 2026", "Lab report", "Normal"),
    AILab("LDL cholesterol", "96", "mg/dL", "< 100", "10 Dec 2025", "Lab report", "Normal"),
)
private val aiMedications = listOf(
    AIMedication("Metformin", "1000 mg", "Twice daily", "12 Mar 2026", "Active", "None reported"),
    AIMedication("Glimepiride", "1 mg", "Once daily", "10 Dec 2025", "Active", "Occasional low glucose"),
)
private val aiMissingInfo = listOf(
    "No eye examination on record",
    "No urine albumin test in the last 12 months",
    "Blood pressure readings are not attached",
)
private val aiNotes = listOf(
    "Lab" to "Repeat HbA1c in three months.",
    "Prescription" to "Take metformin with meals.",
    "Doctor" to "Discuss a glucose sensor at the next visit.",
)

/** The AI reports: a tab bar over the section of the chosen tab. */
@Composable
fun AIReportsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    // Starting values: the first tab in declaration order, an empty query (which matches every
    // event), the "All" filter and the "Labs" grouping. Each survives recomposition but not
    // leaving the screen.
    val selectedTab = remember { mutableStateOf(AIReportTab.entries.first()) }
    val timelineQuery = remember { mutableStateOf("") }
    val timelineFilter = remember { mutableStateOf("All") }
    val clinicalGrouping = remember { mutableStateOf("Labs") }
    Column(modifier = modifier.fillMaxSize().background(AiBg)) {
        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 42dp rounded tile that pops this destination off the navigation back stack when
            // tapped.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .clickable { navController.popBackStack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = AiBlue)
            }
            Spacer(modifier = Modifier.width(14.dp))
            Text(stringResource(R.string.ai_reports_title), color = AiText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        }
        // The remember has no keys, so ReportListContent is built once per composition and then
        // reused. It receives the four state holders rather than their current values.
        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 40.dp),
            content = remember { ReportListContent(selectedTab, timelineQuery, timelineFilter, clinicalGrouping) },
        )
    }
}

@Composable
internal fun AIReportTabBar(selected: AIReportTab, onSelect: (AIReportTab) -> Unit) {
    // Scrolls horizontally, so tabs that do not fit the width can still be reached.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One pill per tab, in enum declaration order. The selected pill is filled blue and its
        // icon and label turn white.
        AIReportTab.entries.forEach { tab ->
            val isSelected = tab == selected
            Row(
                modifier = Modifier
                    .background(if (isSelected) AiBlue else Color.White, RoundedCornerShape(14.dp))
                    .clickable { onSelect(tab) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val tint = if (isSelected) Color.White else AiText
                Icon(tab.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
                Text(tab.label, modifier = Modifier.padding(start = 6.dp), color = tint, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun AiCard(title: String, content: @Composable () -> Unit) {
    // Modifier order matters here. The bottom padding is applied before the background, so the
    // 12dp gap between cards sits outside the white rounded area, while the later 16dp padding
    // insets the content inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(Color.White, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = AiText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
private fun AiChips(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An option is highlighted when it equals the selected string. A tap only reports the
        // option, so the caller must update the selection for the highlight to move.
        options.forEach { option ->
            Text(
                option,
                modifier = Modifier
                    .background(if (option == selected) AiBlue else AiBg, RoundedCornerShape(12.dp))
                    .clickable { onSelect(option) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (option == selected) Color.White else AiText,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
internal fun AIReportOverviewSection() {
    AiCard(stringResource(R.string.ai_reports_case_overview)) {
        // One row per metric. The icon and value share the metric's colour, and the title is
        // muted.
        aiMetrics.forEach { metric ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(metric.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = metric.color)
                // Weight 1f lets the title take the remaining width, which pushes the value to the
                // row's right edge.
                Text(metric.title, modifier = Modifier.weight(1f).padding(start = 10.dp), color = AiMuted)
                Text(metric.value, color = metric.color, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
internal fun AIReportSummarySection() {
    AiCard(stringResource(R.string.ai_reports_summary)) {
        // Each summary line is prefixed with a bullet character. The texts themselves are shown
        // unchanged.
        aiSummary.forEach { Text("• $it", color = AiText, fontSize = 14.sp) }
    }
}

/** The timeline's events, narrowed to the chosen category and to those whose text holds the query. */
@Composable
internal fun AIReportTimelineSection(
    query: String,
    onQueryChange: (String) -> Unit,
    filter: String,
    onFilterChange: (String) -> Unit,
) {
    AiCard(stringResource(R.string.ai_reports_timeline)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            label = { Text(stringResource(R.string.ai_reports_search)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The chips are "All" followed by the event categories. distinct keeps only the first
        // occurrence of each, so chip order follows the first appearance across groups.
        AiChips(listOf("All") + aiTimeline.flatMap { it.events }.map { it.category }.distinct(), filter, onFilterChange)
        // An event is kept when it passes both tests: the category matches (or the filter is
        // "All"), and the query is found in its title and detail. The query is trimmed and
        // compared ignoring case, so "  METF " behaves like "metf". An empty query is contained in
        // every string, so it keeps everything.
        aiTimeline.forEach { group ->
            val events = group.events.filter { event ->
                (filter == "All" || event.category == filter) &&
                    (event.title + " " + event.detail).contains(query.trim(), ignoreCase = true)
            }
            // A group with no surviving events draws nothing, not even its date heading.
            if (events.isNotEmpty()) {
                Text(group.date, color = AiMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                events.forEach { event ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(event.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = event.color)
                        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(event.title, color = AiText, fontWeight = FontWeight.SemiBold)
                            // The formatted string receives detail, source, page and confidence in
                            // that order.
                            Text(
                                stringResource(R.string.ai_reports_event_source, event.detail, event.source, event.page, event.confidence),
                                color = AiMuted,
                                fontSize = 12.sp,
                            )
                        }
                        // The badge is optional. A null badge leaves no trailing text in the row.
                        event.badge?.let { Text(it, color = event.color, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}

@Composable
internal fun AIReportClinicalDataSection(grouping: String, onGroupingChange: (String) -> Unit) {
    AiCard(stringResource(R.string.ai_reports_clinical_data)) {
        AiChips(listOf("Labs", "Medications"), grouping, onGroupingChange)
        // Only the exact string "Medications" shows the medication list. Any other grouping value
        // falls through to the labs.
        if (grouping == "Medications") {
            aiMedications.forEach { med ->
                Text("${med.name} ${med.dose}, ${med.frequency}", color = AiText, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.ai_reports_med_since, med.startDate, med.status, med.sideEffects), color = AiMuted, fontSize = 12.sp)
            }
        } else {
            aiLabs.forEach { lab ->
                Row {
                    Text(lab.test, modifier = Modifier.weight(1f), color = AiText)
                    // Only a status of exactly "Normal" is shown in green. Every other status,
                    // "High" included, is shown in red.
                    Text(
                        "${lab.value} ${lab.unit}",
                        color = if (lab.status == "Normal") AiGreen else AiRed,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // A muted second line under each lab row, built from its reference range, date and
                // source document.
                Text(stringResource(R.string.ai_reports_lab_reference, lab.reference, lab.date, lab.document), color = AiMuted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun AIReportMissingInfoSection() {
    AiCard(stringResource(R.string.ai_reports_missing_info)) {
        // Missing items are drawn in orange to set them apart from the summary bullets.
        aiMissingInfo.forEach { Text("• $it", color = AiOrange, fontSize = 14.sp) }
    }
}

@Composable
internal fun AIReportNotesSection() {
    AiCard(stringResource(R.string.ai_reports_notes)) {
        // Each note is a pair. The category key goes through localizeMedicalRecordCategoryApi
        // before display, while the note text is shown as stored.
        aiNotes.forEach { (category, note) ->
            Text(localizeMedicalRecordCategoryApi(category), color = AiMuted, fontSize = 12.sp)
            Text(note, color = AiText, fontSize = 14.sp)
        }
    }
}
