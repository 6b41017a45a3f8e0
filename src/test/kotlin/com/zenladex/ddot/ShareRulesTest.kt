/*
 * Checks which share actions ShareLifecycleUiPolicy.visibleActions shows for each status and list
 * side. It also checks how loadPhoneContacts and normalizePhone read and clean phone contacts.
 * share() varies only the status and the server's action list, so every result rests on those two
 * inputs.
 */
package com.zenladex.ddot

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.models.ShareAvailableAction.ACCEPT
import com.zenladex.ddot.api.models.ShareAvailableAction.CANCEL
import com.zenladex.ddot.api.models.ShareAvailableAction.REJECT
import com.zenladex.ddot.api.models.ShareAvailableAction.REMOVE
import com.zenladex.ddot.api.models.ShareAvailableAction.REVOKE
import com.zenladex.ddot.api.models.ShareAvailableAction.UPDATE_PERMISSIONS
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.ShareLifecycleUiPolicy
import com.zenladex.ddot.api.models.ShareListView.INCOMING
import com.zenladex.ddot.api.models.ShareListView.OUTGOING
import com.zenladex.ddot.api.models.SharePermissionsDto
import com.zenladex.ddot.stubs.contacts.PhoneContactsStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareRulesTest {
    /**
     * Every other field is fixed. With actions left null, the policy has no server list and works
     * from the status.
     */
    private fun share(status: String?, actions: List<String>? = null) =
        ShareDto("s", "p", "a", "b", "FULL_PROFILE", "OTHER", SharePermissionsDto(), "", "", status, actions)

    @Test
    fun actionsFollowTheStatusAndSideUnlessTheServerNamesThem() {
        // Each pair is (incoming actions, outgoing actions). A null status gets the same actions
        // as ACCEPTED, and the three closed statuses get none on either side.
        val expected = mapOf(
            "PENDING" to (listOf(ACCEPT, REJECT) to listOf(CANCEL)),
            "ACCEPTED" to (listOf(REMOVE) to listOf(REVOKE, UPDATE_PERMISSIONS)),
            null to (listOf(REMOVE) to listOf(REVOKE, UPDATE_PERMISSIONS)),
            "REJECTED" to (emptyList<Any>() to emptyList()),
            "REVOKED" to (emptyList<Any>() to emptyList()),
            "CANCELLED" to (emptyList<Any>() to emptyList()),
        )
        expected.forEach { (status, sides) ->
            assertEquals("$status incoming", sides.first, ShareLifecycleUiPolicy.visibleActions(share(status), INCOMING))
            assertEquals("$status outgoing", sides.second, ShareLifecycleUiPolicy.visibleActions(share(status), OUTGOING))
        }
        // The server's list wins, less unknown names and repeats; an unusable list falls back to the status.
        assertEquals(listOf(REMOVE), ShareLifecycleUiPolicy.visibleActions(share("PENDING", listOf("remove", "SNOOZE", "REMOVE")), INCOMING))
        // SNOOZE is the only name and is unknown, so the status rule gives CANCEL for PENDING
        // outgoing.
        assertEquals(listOf(CANCEL), ShareLifecycleUiPolicy.visibleActions(share("PENDING", listOf("SNOOZE")), OUTGOING))
    }

    @Test
    fun phoneContactsAreReadOneEachAndTheirNumbersNormalized() {
        val contacts = PhoneContactsStandIn.install()
        // zoe has two numbers, and only the first, +91 98765-43210, is loaded.
        contacts.add("zoe", "+91 98765-43210", "080 1234")
        contacts.add("Amit", "(98765) 43211")
        val loaded = loadPhoneContacts(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("Amit" to "(98765) 43211", "zoe" to "+91 98765-43210"), loaded.map { it.name to it.phoneNumber })
        // Spaces, hyphens and brackets are dropped: (98765) 43211 becomes 9876543211, and +91
        // 98765-43210 keeps its + as +919876543210.
        assertEquals(listOf("9876543211", "+919876543210"), loaded.map { normalizePhone(it.phoneNumber!!) })
    }
}
