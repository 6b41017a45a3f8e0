/*
 * App startup: onCreate loads the saved locale before super.onCreate, then initializes networking,
 * creates the notification channel, refreshes the push token and logs the launch. Coil image
 * loading uses the authenticated HTTP client with crossfade.
 */
package com.zenladex.ddot

import androidx.multidex.MultiDexApplication
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.logging.DDotAuditLogger

class DDotApplication : MultiDexApplication(), ImageLoaderFactory {
    override fun onCreate() {
        // Runs before super.onCreate so the locale is in place first.
        AppLocale.syncFromPrefsBlocking(this)
        super.onCreate()
        NetworkModule.initialize(this)
        FcmNotificationPresenter.ensureChannel(this)
        FcmTokenManager.refreshAndSync(this)
        DDotAuditLogger.appLaunch()
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient(NetworkModule.authenticatedHttpClient())
            .crossfade(true)
            .build()
    }
}
