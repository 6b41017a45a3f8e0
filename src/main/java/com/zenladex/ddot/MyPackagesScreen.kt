/*
 * Shows the CGM packages that cover the profile. MyPackagesScreen asks the shared
 * CgmEntitlementStore to refresh and observes its entitlements and module flag as state. It then
 * loads each entitlement's sensors into a map keyed by entitlement id, which EntitlementCard reads
 * to list them under their package. The sensor fetch runs once, right after the refresh, so only
 * entitlements present at that moment get sensors. NoPackageRibbonBanner is a standalone clickable
 * row that hands its click to the caller.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.CgmPackageRepository
import com.zenladex.ddot.api.models.CgmEntitlementSensor
import com.zenladex.ddot.api.models.CgmPackageEntitlement
import com.zenladex.ddot.api.models.displayTitle

/** The no-package ribbon: tells that no CGM package covers the profile; a click opens the packages. */
@Composable
internal fun NoPackageRibbonBanner(onOpenPackages: () -> Unit, modifier: Modifier = Modifier) {
    // clickable comes before padding, so the padded area is tappable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFE8F2FA))
            .clickable(onClick = onOpenPackages)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the remaining width and pushes the arrow to the row's end.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.home_packages_title), color = packageBrand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.home_packages_subtitle), color = packageSoftInk, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = packageBrand)
    }
}

/** One entitlement: its plan, coverage, sensor counts, next step and the sensors assigned to it. */
@Composable
private fun EntitlementCard(entitlement: CgmPackageEntitlement, sensors: List<CgmEntitlementSensor>) {
    // clip comes before background, so the white fill gets the rounded corners; the padding
    // applied last insets the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(entitlement.packageInfo.displayTitle(), color = Color(0xFF1A1C24), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // An entitlement that is not actively covered shows its raw status reformatted, so
        // "EXPIRED" reads as "Expired".
        Text(
            if (entitlement.isActivelyCovered) stringResource(R.string.packages_status_active) else entitlement.status.lowercase().replaceFirstChar { it.uppercase() },
            color = if (entitlement.isActivelyCovered) packageBrand else packageSoftInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // take(10) keeps the first ten characters; for an ISO-8601 timestamp, that is the
        // yyyy-MM-dd part.
        entitlement.coverageExpiresAt?.let { Text(stringResource(R.string.packages_coverage_ends, it.take(10)), color = packageSoftInk, fontSize = 13.sp) }
        // The four counts are passed in the order total, assigned, activated, remaining, and this
        // order must match the format string's placeholders.
        Text(
            stringResource(
                R.string.packages_sensors_progress_line, entitlement.devicesTotal, entitlement.devicesAssigned,
                entitlement.devicesActivated, entitlement.devicesRemaining,
            ),
            color = packageSoftInk,
            fontSize = 13.sp,
        )
        entitlement.nextActionLabel?.let { Text(it, color = packageBrand, fontSize = 13.sp) }
        // Each line shows the serial (or the fallback text), the lowercased status and, if
        // present, the activation date. A sensor with no serial and no activation reads "•
        // <fallback> · active".
        sensors.forEach { sensor ->
            Text(
                "• ${sensor.serialDisplay ?: stringResource(R.string.packages_sensor_fallback)} · ${sensor.status.lowercase()}" +
                    (sensor.activatedAt?.let { " · " + stringResource(R.string.packages_activated_on, it.take(10)) } ?: ""),
                color = Color(0xFF1A1C24),
                fontSize = 13.sp,
            )
        }
    }
}

/** The profile's CGM packages (entitlements) and their sensors; without one, a way to the store. */
@Composable
internal fun MyPackagesScreen(navController: NavHostController) {
    val context = LocalContext.current
    val repository = remember(context) { CgmPackageRepository.get(context) }
    // The screen recomposes whenever the store publishes new entitlements or a new module flag,
    // including the results of the refresh below.
    val entitlements by CgmEntitlementStore.entitlements.collectAsState()
    val isModuleDisabled by CgmEntitlementStore.isModuleDisabled.collectAsState()
    val isLoading = remember { mutableStateOf(true) }
    val sensors = remember { mutableStateOf<Map<String, List<CgmEntitlementSensor>>>(emptyMap()) }

    // The Unit key runs this once each time the screen enters composition. The sensor map is built
    // from entitlements.value after refresh returns.
    LaunchedEffect(Unit) {
        CgmEntitlementStore.refresh(context)
        // Fetches run one after another; if one entitlement's fetch fails, that entitlement gets
        // an empty list and the others are still loaded.
        sensors.value = CgmEntitlementStore.entitlements.value.associate { entitlement ->
            entitlement.id to runCatching { repository.listEntitlementSensors(entitlement.id) }.getOrDefault(emptyList())
        }
        // isLoading is cleared only after every sensor fetch has finished.
        isLoading.value = false
    }

    Scaffold(
        topBar = { DetailScreenTopAppBar(stringResource(R.string.profile_menu_my_packages), onBack = { navController.popBackStack() }) },
        containerColor = Color(0xFFF2F5FA),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                // The spinner shows only while nothing is known yet. Entitlements already held by
                // the store render at once, with no sensors until the map is filled.
                isLoading.value && entitlements.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(32.dp), color = packageBrand)
                // This check comes before the empty check, so a disabled module shows the
                // unavailable text even when entitlements exist.
                isModuleDisabled -> Text(stringResource(R.string.packages_shop_unavailable), color = packageSoftInk)
                entitlements.isEmpty() -> {
                    Text(stringResource(R.string.packages_mine_empty), color = packageSoftInk)
                    Button(
                        onClick = { navController.navigate("SubscriptionPackages") },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = packageBrand),
                    ) {
                        Text(stringResource(R.string.packages_see_packages))
                    }
                }
                else -> entitlements.forEach { EntitlementCard(it, sensors.value[it.id].orEmpty()) }
            }
        }
    }
}
