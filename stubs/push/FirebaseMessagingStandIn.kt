// Stand-in for Firebase Cloud Messaging, a push service that can't be had here: a Robolectric shadow
// of FirebaseMessaging that gives this install a registration token of its own making, as the
// service would. A test takes it with
// @Config(shadows = [FirebaseMessagingStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"]).
package com.zenladex.ddot.stubs.push

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class)
class FirebaseMessagingStandIn {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)

    companion object {
        /** A token in the service's alphabet and length, one per process. */
        val token: String = "stand-in:" + List(4) { UUID.randomUUID().toString().replace("-", "") }.joinToString("")

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = Shadow.newInstanceOf(FirebaseMessaging::class.java)
    }
}
