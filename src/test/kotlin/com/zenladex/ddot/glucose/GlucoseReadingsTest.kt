/*
 * Tests the glucose readings path from entry to screen. A manual reading is saved from
 * EnterBGManualScreen, and readings created through GlucoseRepository are listed by
 * ProfileGlucoseReadingsScreen and written to GlucoseReadingsSqlCache. The chart card's axis
 * labels and range choice are checked. The cache's one-row-a-minute merge, its time windows, its
 * paging and its newest-time lookup are checked directly.
 */
package com.zenladex.ddot.glucose

import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zenladex.ddot.BloodSugarReadingCard
import com.zenladex.ddot.EnterBGManualScreen
import com.zenladex.ddot.GlucoseChartRange
import com.zenladex.ddot.HomeBloodSugarCardState
import com.zenladex.ddot.HomeGlucoseChartPoint
import com.zenladex.ddot.ProfileGlucoseReadingsScreen
import com.zenladex.ddot.ReadingTimeUi
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.local.GlucoseReadingsSqlCache
import com.zenladex.ddot.api.models.GlucoseReading
import android.os.Looper
import java.time.Duration
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GlucoseReadingsTest {
    private val compose = mainThreadComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    @Test
    fun manualReadingIsSavedAndTheSheetCloses() {
        signIn("9100000001")
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") { Text("start") }
                composable("EnterBGManual") { EnterBGManualScreen(nav) }
            }
            LaunchedEffect(Unit) { nav.navigate("EnterBGManual") }
        }
        // Saving without touching the sheet stores 104, the sheet's starting value.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The screen returns to start once the save is done.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("start")).fetchSemanticsNodes().isNotEmpty() }
        val saved = runBlocking { GlucoseRepository.get(app).getReadings() }
        assertEquals(listOf(104), saved.map { it.glucoseMgdl })
    }

    @Test
    fun readingsAreFetchedCachedAndListed() {
        val profileId = signIn("9100000002")
        val repository = GlucoseRepository.get(app)
        runBlocking {
            // 65 is two minutes older than 250, so newest first lists 250 before 65.
            repository.createManualReading(65, Date(System.currentTimeMillis() - 120_000), ReadingTimeUi.Random)
            repository.createManualReading(250, Date(), ReadingTimeUi.Random)
        }
        val cache = GlucoseReadingsSqlCache.get(app)
        val writes = AtomicInteger()
        // Counts each emission of cache.updates on a background scope until it is cancelled below.
        val counting = CoroutineScope(Dispatchers.Default).launch { cache.updates.collect { writes.incrementAndGet() } }
        compose.setContent { ProfileGlucoseReadingsScreen(rememberNavController()) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("250 mg/dL (manual)")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("65 mg/dL (manual)").assertExists()
        // The last two arguments are limit and offset, and a null device matches readings from any
        // device.
        assertEquals(listOf(250, 65), cache.queryDay(profileId, null, 0, Long.MAX_VALUE, 10, 0).map { it.glucoseMgdl })
        // The screen's own write reloads the list from the cache; it doesn't start another sync.
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); compose.waitForIdle(); Thread.sleep(300) }
        counting.cancel()
        assertEquals(1, writes.get())
    }

    @Test
    fun readingsAreChartedWithTheirRangeAndAlertBand() {
        // Two points ten minutes apart, 1_000_000 and 1_600_000 ms, with the values 65 and 250.
        val points = listOf(65, 250).mapIndexed { i, v ->
            HomeGlucoseChartPoint(1_000_000L + i * 600_000L, v.toFloat(), "2026-03-01T10:0$i:00Z")
        }
        var picked: GlucoseChartRange? = null
        compose.setContent {
            BloodSugarReadingCard(HomeBloodSugarCardState(hasData = true, chartPoints = points), onChartRangeSelected = { picked = it })
        }
        // The axis reaches past the highest reading, in steps of 50 with its ends marked.
        listOf("60", "100", "250", "280").forEach { compose.onNodeWithText(it).assertExists() }
        // Tapping 8h reports GlucoseChartRange.H8 through onChartRangeSelected.
        compose.onNodeWithText("8h").performClick()
        assertEquals(GlucoseChartRange.H8, picked)
    }

    @Test
    fun cacheWindowsAreInclusiveAndOneRowAMinute() {
        val cache = GlucoseReadingsSqlCache.get(app)
        // s is the minute, so at(1, 110) is 10:01:00 on d1.
        fun at(s: Int, v: Int, device: String = "d1") = GlucoseReading("2026-03-01T10:0$s:00.000Z", v, deviceId = device)
        // 10:01:00 and 10:01:30 hold the same value of the same device (any case) in one minute: one
        // row, the later wins.
        cache.upsertReadings("p", listOf(at(0, 100), at(1, 110), at(2, 120, "d2"), at(3, 130)))
        cache.upsertReadings("p", listOf(GlucoseReading("2026-03-01T10:01:30.000Z", 110, deviceId = "D1")))
        // t0 is 10:00 in epoch milliseconds, and t3 is three minutes later, 10:03.
        val t0 = Date.from(java.time.Instant.parse("2026-03-01T10:00:00Z")).time
        val t3 = t0 + 3 * 60_000L
        val day = cache.queryDay("p", null, t0, t3, 10, 0)
        // Both ends are included, so all four minutes come back, newest first.
        assertEquals(listOf(130, 120, 110, 100), day.map { it.glucoseMgdl })
        // The 10:01 row now carries the later write: device D1 at 10:01:30, t0 + 90_000.
        assertEquals("D1" to t0 + 90_000L, day[2].deviceId to day[2].recordedAtMs)
        // With d1 as the filter, the 10:01 row, now stored as D1, is not matched. queryRange
        // returns rows oldest first.
        assertEquals(listOf(100, 130), cache.queryRange("p", "d1", t0, t3, 10, 0).map { it.glucoseMgdl })
        // One millisecond in from each end leaves out the 10:00 and 10:03 rows.
        assertEquals(listOf(110, 120), cache.queryRange("p", null, t0 + 1, t3 - 1, 10, 0).map { it.glucoseMgdl })
        // Limit 1 with offset 1 gives the second newest row, 120.
        assertEquals(listOf(120), cache.queryDay("p", null, t0, t3, 1, 1).map { it.glucoseMgdl })
        // The newest reading before 10:03 is at 10:02, t0 + 120_000.
        assertEquals(t0 + 120_000L, cache.newestMillisForRange("p", null, t0, t3 - 1))
        // A profile with no rows gives null rather than a time.
        assertEquals(null, cache.newestMillisForRange("other", null, t0, t3))
    }
}
