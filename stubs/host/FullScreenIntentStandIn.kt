// Stand-in for the phone's part in full-screen alerts (Android 14 on): Robolectric's NotificationManager
// never lets an app use a full-screen intent, while the phone lets it once the user allows it on the
// settings page that the app opens (MANAGE_APP_USE_FULL_SCREEN_INTENT). The host's allow and deny
// answer that page through [allowed]; the host and a test take it with
// @Config(shadows = [FullScreenIntentStandIn::class]).
package com.zenladex.ddot.stubs.host

import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class FullScreenIntentStandIn : ShadowNotificationManager() {
    var allowed = false

    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent(): Boolean = allowed
}
