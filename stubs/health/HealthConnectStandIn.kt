// Stand-in for Health Connect, the host program that keeps the phone's health records (on Android 14
// and later the system's HealthConnectManager), which isn't here: a Robolectric shadow that holds the
// step records the user adds and answers the aggregate calls that the Health Connect client makes,
// summing the records that start within the asked range. A test takes it with
// @Config(shadows = [HealthConnectStandIn::class]) and calls [HealthConnectStandIn.install] first.
package com.zenladex.ddot.stubs.health

import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.os.OutcomeReceiver
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class HealthConnectStandIn {
    @Implementation
    protected fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val range = request.timeRangeFilter as TimeInstantRangeFilter
        val total = steps.filter { !it.start.isBefore(range.startTime) && it.start.isBefore(range.endTime) }.sumOf { it.count }
        val results = request.aggregationTypes.associate { type ->
            type.aggregationTypeIdentifier to AggregateResult<Any>(total).setDataOrigins(emptyList())
        }
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    private class Steps(val start: Instant, val end: Instant, val count: Long)

    companion object {
        private val steps = mutableListOf<Steps>()

        /** Puts Health Connect on this device with no records; call before the app first asks for it. */
        fun install() {
            steps.clear()
            val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHealthConnectService::class.java)) { _, method, _ ->
                throw UnsupportedOperationException("Health Connect stand-in: ${method.name}")
            } as IHealthConnectService
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
        }

        /** The user allows [permissions] to the app in Health Connect's permission sheet. */
        fun allow(context: Context, permissions: Set<String>) {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            val flags = info.requestedPermissionsFlags!!
            info.requestedPermissions!!.forEachIndexed { i, name ->
                if (name in permissions) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
            }
        }

        /** A step record that the user (or a step counter) adds in Health Connect. */
        fun addSteps(start: Instant, end: Instant, count: Long) {
            steps += Steps(start, end, count)
        }
    }
}
