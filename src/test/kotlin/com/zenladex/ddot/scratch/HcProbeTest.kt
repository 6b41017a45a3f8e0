package com.zenladex.ddot.scratch

import android.app.Application
import androidx.health.connect.client.HealthConnectClient
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HcProbeTest {
    @Test fun probe() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        println("PROBE svc=" + runCatching { app.getSystemService("healthconnect") }.let { it.getOrNull() ?: it.exceptionOrNull() })
        println("PROBE status=" + HealthConnectClient.getSdkStatus(app, "com.google.android.apps.healthdata"))
        println("PROBE client=" + runCatching { HealthConnectClient.getOrCreate(app, "com.google.android.apps.healthdata") }.let { it.getOrNull() ?: it.exceptionOrNull() })
        val pi = app.packageManager.getPackageInfo(app.packageName, 4096)
        println("PROBE perms=" + pi.requestedPermissions?.toList())
    }
}
