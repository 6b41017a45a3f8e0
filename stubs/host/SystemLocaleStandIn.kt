// Stand-in for the phone's part in per-app languages (Android 13 on): Robolectric's LocaleManager
// only keeps the locales an app asks for (AppLocale, through AppCompat), while the system also gives
// the app's configuration those locales, which restarts its activities, so that the app shows its
// texts in the chosen language; this does that too. The host and a test take it with
// @Config(shadows = [SystemLocaleStandIn::class]).
package com.zenladex.ddot.stubs.host

import android.app.LocaleManager
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

@Implements(value = LocaleManager::class, minSdk = 33)
class SystemLocaleStandIn : ShadowLocaleManager() {
    @Implementation
    public override fun setApplicationLocales(packageName: String, locales: LocaleList) {
        super.setApplicationLocales(packageName, locales)
        // Later, as the system's change reaches the app; Robolectric then restarts the activities.
        // No locale of the app's own: the phone's language (Robolectric's is US English).
        Handler(Looper.getMainLooper()).post {
            RuntimeEnvironment.setQualifiers("+" + if (locales.isEmpty) "en-rUS" else locales[0].toLanguageTag())
        }
    }
}
