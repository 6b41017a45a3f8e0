/*
 * Finds a phone contact and sets what that contact may see, then sends the share.
 * ContactsPageScreen shows one of three views, chosen from hasPermission and selectedContact: a
 * READ_CONTACTS prompt, a searchable contact list, or a permission form for the picked contact.
 * The contacts load off the main thread only once the permission is granted. The list rows come
 * from ContactsPageContentLazyColumn and the form from SharePermissionsColumnContent. The bottom
 * button passes the screen's state holders to shareContactWithUser and stays disabled while
 * activeContactId is set.
 */
package com.zenladex.ddot

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.ShareRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val ContactsBg = Color(0xFFF2F5FA)
private val ContactsBrand = Color(0xFF0A6BA3)
private val ContactsSubtitle = Color(0xFF737A8A)

/**
 * Picks a phone contact to share the profile with, then what they may see; sharing matches the
 * contact's number with a D Dot user and invites them.
 */
@Composable
fun ContactsPageScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Keyed on the context, so the same repository is reused across recompositions.
    val shareRepository = remember(context) { ShareRepository.get(context) }
    val scope = rememberCoroutineScope()
    // Stays empty until permission is granted and the load finishes; the search filter reads it on
    // every recomposition.
    val contacts = remember { mutableStateOf<List<ContactShareUi>>(emptyList()) }
    // Non-null while a share is in flight. The bottom button is disabled and shows its busy label
    // whenever this holds a value.
    val activeContactId = remember { mutableStateOf<String?>(null) }
    // Shown above whichever view is active; picking a contact clears it.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val selectedContact = remember { mutableStateOf<ContactShareUi?>(null) }
    // The switches of the permission form. Picking a contact resets them to SharePermissionsUi(),
    // so choices never carry over from one contact to the next.
    val pendingPermissions = remember { mutableStateOf(SharePermissionsUi()) }
    var query by remember { mutableStateOf("") }
    // Seeded from the current grant, so a user who already allowed contacts goes straight to the
    // list.
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    }
    // The request result writes hasPermission, which restarts the load effect below.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPermission = it }

    // Keyed on hasPermission, so contacts load at most once per grant; a denial leaves the list as
    // it is.
    LaunchedEffect(hasPermission) {
        // The load runs on the IO dispatcher, which keeps it off the main thread; the result
        // replaces the whole list.
        if (hasPermission) contacts.value = withContext(Dispatchers.IO) { loadPhoneContactsInBackground(context) }
    }
    // A snapshot for this composition. A non-null value switches the screen to the permission
    // form.
    val selected = selectedContact.value
    // Enabled only in the form view, where system back returns to the list instead of leaving the
    // screen; the top bar's back arrow does the same.
    BackHandler(enabled = selected != null) { selectedContact.value = null }

    Scaffold(
        topBar = {
            DetailScreenTopAppBar(
                title = if (selected != null) stringResource(R.string.contacts_share_with, selected.name)
                else stringResource(R.string.contacts_title),
                onBack = { if (selected != null) selectedContact.value = null else navController.popBackStack() }
            )
        },
        bottomBar = {
            if (selected != null) {
                // Exists only in the form view. It launches the share in the composition's scope,
                // so leaving the screen cancels a share that has not finished.
                Button(
                    onClick = {
                        scope.launch {
                            // Receives the state holders themselves, so it can set the busy id,
                            // the error, the permissions, the contact list and the selection. A
                            // contact without a number is passed an empty string.
                            shareContactWithUser(
                                selected, activeContactId, errorMessage, selected.phoneNumber.orEmpty(),
                                shareRepository, pendingPermissions, contacts, selectedContact
                            )
                        }
                    },
                    enabled = activeContactId.value == null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(20.dp)
                        .height(54.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ContactsBrand)
                ) { SharePermissionsButtonLabel(isSharing = activeContactId.value != null) }
            }
        },
        containerColor = ContactsBg
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            // Checked before the when below, so an error also shows over the permission prompt or
            // the list.
            errorMessage.value?.let { Text(it, color = SettingsRed, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
            when {
                // The form comes first in this when, so a picked contact takes priority over the
                // other two views.
                selected != null -> Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                    Text(stringResource(R.string.contacts_choose_what, selected.name), color = ContactsSubtitle, modifier = Modifier.padding(top = 12.dp))
                    SharePermissionsColumnContent(pendingPermissions.value) { pendingPermissions.value = it }
                }
                // Reached only when no contact is picked. The button asks the system for
                // READ_CONTACTS.
                !hasPermission -> Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.contacts_permission_body), color = ContactsSubtitle)
                    Button(onClick = { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) }) { Text(stringResource(R.string.contacts_allow)) }
                }
                else -> {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = { Text(stringResource(R.string.contacts_search)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
                    )
                    // A blank query keeps every contact. Otherwise the name matches ignoring case
                    // and the number matches as typed, so "ann" finds "Anna" and "555" finds any
                    // number containing 555.
                    val filtered = contacts.value.filter {
                        query.isBlank() || it.name.contains(query, ignoreCase = true) || it.phoneNumber.orEmpty().contains(query)
                    }
                    // Also shows while contacts are still loading, because the list is empty until
                    // then.
                    if (filtered.isEmpty()) Text(stringResource(R.string.contacts_empty), color = ContactsSubtitle, modifier = Modifier.padding(20.dp))
                    // The row action clears the old error, resets the permission switches and then
                    // selects the contact, which switches the screen to the form.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        content = ContactsPageContentLazyColumn(filtered, activeContactId.value) { contact ->
                            errorMessage.value = null
                            pendingPermissions.value = SharePermissionsUi()
                            selectedContact.value = contact
                        }
                    )
                }
            }
        }
    }
}

/** A contact with its action; a spinner replaces the action while its share is being sent. */
@Composable
internal fun ContactShareRow(contact: ContactShareUi, isActive: Boolean, onAction: (ContactShareUi) -> Unit) {
    // The avatar, the name column and then the action. The name column takes all the width the
    // other two leave.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The avatar shows the first character of the name in upper case; an empty name leaves the
        // circle blank.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(ContactsBrand.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) { Text(contact.name.take(1).uppercase(), color = ContactsBrand, fontWeight = FontWeight.Bold) }
        Column(Modifier.weight(1f)) {
            Text(contact.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The second line appears only when the contact has a subtitle.
            contact.subtitle?.let { Text(it, color = ContactsSubtitle, fontSize = 13.sp) }
        }
        // The spinner takes the button's place while this contact's share is running.
        if (isActive) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            // A contact already shared with has nothing more to do here.
            OutlinedButton(onClick = { onAction(contact) }, enabled = contact.actionLabel != "Shared") { Text(contact.actionLabel) }
        }
    }
}

/**
 * A full-width row with the label on the left and the switch on the right; the label takes the
 * remaining width, which pushes the switch to the edge.
 */
@Composable
internal fun SharePermissionToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 15.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
