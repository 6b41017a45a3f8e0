/*
 * Shows the account's notifications in Compose: a header with back navigation and a mark-all-read
 * action, then a loading, error, empty or list state. Four remembered MutableState holders carry
 * the screen's data. refreshNotifications fills them from NotificationsRepository in a coroutine,
 * and the first composition, Retry and mark-all all call it. Tapping a row marks it read through
 * the repository, swaps the returned copy into the list, then hands any route to DeepLinkRouter.
 * NotificationRow and NotificationEmptyCard only draw what they are given, using the private
 * colour constants at the end.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.NotificationsRepository
import com.zenladex.ddot.api.models.NotificationDto
import com.zenladex.ddot.api.models.ProfileShareNotificationTypes
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun NotificationsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so the repository lookup runs again only if the composition's Context
    // changes, not on every recomposition.
    val repository = remember(context) { NotificationsRepository.get(context) }
    val scope = rememberCoroutineScope()
    val notifications = remember { mutableStateOf<List<NotificationDto>>(emptyList()) }
    // Starts true so the first frame shows the loading card before the LaunchedEffect has fetched
    // anything.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isMarkingAll = remember { mutableStateOf(false) }

    // Local helper so every caller passes the same five state holders; each call launches a
    // separate fetch in the screen's scope.
    fun refresh() {
        refreshNotifications(scope, isLoading, errorMessage, repository, notifications)
    }

    // The Unit key makes the initial fetch run once when the screen enters composition, not again
    // on recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(NotifSurface)
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .clickable { navController.popBackStack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = NotifBlue,
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            Text(
                text = "Notifications",
                modifier = Modifier.weight(1f),
                color = NotifText,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The action appears only while at least one loaded notification is unread, so it
            // disappears once a refresh returns every item as read.
            if (notifications.value.any { !it.isRead }) {
                TextButton(
                    onClick = {
                        if (isMarkingAll.value) return@TextButton
                        scope.launch {
                            isMarkingAll.value = true
                            errorMessage.value = null
                            // On success, refresh reloads the list and briefly shows the loading
                            // card. On failure the message is stored, so the when below shows the
                            // error card and Retry in place of the list, even though the old list
                            // is still held.
                            runCatching { repository.markAllRead() }
                                .onSuccess { refresh() }
                                .onFailure { errorMessage.value = it.toDisplayMessage() }
                            // Reset after either outcome so the button can be used again.
                            isMarkingAll.value = false
                        }
                    },
                    enabled = !isMarkingAll.value,
                ) {
                    Text(
                        if (isMarkingAll.value) "Marking…" else "Mark all read",
                        color = NotifBlue,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))

        // Branch order matters: loading wins over an error, and an error wins over data, so held
        // notifications stay hidden while either is set.
        when {
            isLoading.value -> {
                NotificationEmptyCard(
                    title = "Loading notifications",
                    body = "Fetching your latest updates.",
                )
            }

            // A blank message counts as no error, so a blank failure text falls through to the
            // empty or list branch.
            !errorMessage.value.isNullOrBlank() -> {
                NotificationEmptyCard(
                    title = "Unable to load notifications",
                    body = errorMessage.value ?: "Try again.",
                )
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = { refresh() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = NotifBlue),
                ) { Text("Retry") }
            }

            notifications.value.isEmpty() -> {
                NotificationEmptyCard(
                    title = "No notifications yet",
                    body = "Profile sharing updates will appear here.",
                )
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by id, so ids must be unique within the list because Compose
                    // rejects duplicate keys. The key also keeps a row's identity when only that
                    // item is replaced after marking it read.
                    items(notifications.value, key = { it.id }) { dto ->
                        NotificationRow(
                            dto = dto,
                            onClick = {
                                scope.launch {
                                    // dto is the item captured when the row was composed; only
                                    // items unread at that time send a mark request.
                                    if (!dto.isRead) {
                                        // A null result leaves the list as it is. Otherwise the
                                        // returned copy replaces the entry with the same id, so
                                        // the unread dot and the mark-all button update without a
                                        // full reload. Example: marking id 7 in [5, 7, 9] gives
                                        // [5, marked 7, 9].
                                        val marked = repository.tryMarkAccountNotificationRead(dto.id)
                                        if (marked != null) {
                                            notifications.value =
                                                notifications.value.map { n ->
                                                    if (n.id == marked.id) marked else n
                                                }
                                        }
                                    }
                                    // Navigation runs whether or not marking succeeded. If
                                    // parseRoute returns null, the tap does nothing further.
                                    val route = dto.route
                                    if (!route.isNullOrBlank()) {
                                        DeepLinkRouter.parseRoute(route, dto.shareId)?.let { DeepLinkRouter.navigate(navController, it) }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Runs one fetch in the given scope: it shows loading, clears any old error, then stores either
 * the fetched list or a display message. On failure the previous list is kept. isLoading is
 * cleared after both outcomes.
 */
internal fun refreshNotifications(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    repository: NotificationsRepository,
    notifications: MutableState<List<NotificationDto>>,
) {
    scope.launch {
        isLoading.value = true
        errorMessage.value = null
        runCatching { repository.listAccountNotifications() }
            .onSuccess { notifications.value = it }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
        isLoading.value = false
    }
}

@Composable
internal fun NotificationRow(dto: NotificationDto, onClick: () -> Unit) {
    // Known types get a profile-sharing title fallback and hide the raw type. Unknown types fall
    // back to a generic title and also show "Type: " followed by the raw string.
    val known = ProfileShareNotificationTypes.isKnown(dto.type)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = NotifCard),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(Color(0xFFE8F4FC), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Notifications,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = NotifBlue,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Blank titles fall back according to type; a blank message below falls back
                    // to a tap hint instead.
                    Text(
                        text = dto.title.ifBlank { if (known) "Profile sharing" else "Notification" },
                        modifier = Modifier.weight(1f),
                        color = NotifText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (!dto.isRead) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(NotifUnreadDot, CircleShape),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = dto.message.ifBlank { "Tap to open." },
                    color = NotifMuted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                if (!known) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Type: " + dto.type,
                        color = NotifMuted,
                        fontSize = 11.sp,
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                // The pattern gives the day, short month and year, then 12-hour time with AM/PM.
                // Locale.US keeps month names and AM/PM from following the device language. The
                // raw createdAt is passed both as the value and as the third argument.
                Text(
                    text =
                        AppDateTime.formatApiUtc(
                            dto.createdAt,
                            "d MMM yyyy, h:mm a",
                            dto.createdAt,
                            Locale.US,
                        ),
                    color = NotifMuted,
                    fontSize = 11.sp,
                )
            }
            // The chevron matches the click handler: it shows only when the row has a non-blank
            // route to follow.
            if (!dto.route.isNullOrBlank()) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = NotifMuted,
                )
            }
        }
    }
}

/**
 * Shared card for the loading, error and empty states. It has no click action of its own, so Retry
 * is drawn separately beneath it.
 */
@Composable
private fun NotificationEmptyCard(title: String, body: String) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = NotifCard),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Filled.Notifications,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = NotifBlue,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = title,
                color = NotifText,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = body,
                color = NotifMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Palette used by the composables in this file; private, so nothing outside the file can reach it.
 */
private val NotifSurface = Color(0xFFF2F5FA)
private val NotifCard = Color.White
private val NotifBlue = Color(0xFF0A6BA3)
private val NotifText = Color(0xFF24313F)
private val NotifMuted = Color(0xFF677283)
private val NotifDivider = Color(0xFFE6EBF2)
private val NotifUnreadDot = Color(0xFFD95D39)
