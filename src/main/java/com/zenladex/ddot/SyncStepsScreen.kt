package com.zenladex.ddot

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository

/**
 * Reads today's, the week's and the month's steps from Health Connect once step access is granted,
 * shows them, and uploads today's (health/steps/bulk) on Sync; a sync that waits for the permission
 * sheet goes on when access comes back granted.
 */
@Composable
internal fun SyncStepsScreen(navController: NavHostController) {
    val context = LocalContext.current
    val healthConnectManager = remember(context) { HealthConnectStepsManager.get(context) }
    val healthRepository = remember(context) { HealthRepository.get(context) }
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val hasReadPermission = remember { mutableStateOf(false) }
    val pendingSyncAfterPermission = remember { mutableStateOf(false) }
    val hasAttemptedPermissionPrompt = remember { mutableStateOf(false) }
    val permissionDeniedCount = remember { mutableIntStateOf(0) }
    val summary = remember { mutableStateOf<StepsSyncSummary?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { granted ->
        hasReadPermission.value = granted.containsAll(HealthConnectStepsManager.PERMISSIONS)
        if (!hasReadPermission.value) {
            permissionDeniedCount.intValue += 1
            pendingSyncAfterPermission.value = false
            isSaving.value = false
        }
    }
    val sync = SyncStepsLaunch(
        scope, healthConnectManager, permissionLauncher, isSaving, errorMessage, hasReadPermission,
        pendingSyncAfterPermission, hasAttemptedPermissionPrompt, healthRepository, summary, navController,
    )

    LaunchedEffect(Unit) {
        if (healthConnectManager.availabilityMessage() == null) {
            hasReadPermission.value = runCatching { healthConnectManager.hasReadStepsPermission() }.getOrDefault(false)
        }
    }
    LaunchedEffect(hasReadPermission.value) {
        if (!hasReadPermission.value) return@LaunchedEffect
        if (pendingSyncAfterPermission.value) {
            pendingSyncAfterPermission.value = false
            sync()
        } else {
            runCatching { healthConnectManager.readSummary() }.onSuccess { summary.value = it }
        }
    }

    Scaffold(
        topBar = { DetailScreenTopAppBar(stringResource(R.string.home_steps_title), onBack = { navController.popBackStack() }) },
        containerColor = Color(0xFFF2F5FA),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            healthConnectManager.availabilityMessage()?.let { Text(it, color = Color(0xFF667085), fontSize = 14.sp) }
            if (!hasReadPermission.value) {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)) {
                    SyncStepsCardContent(
                        healthConnectManager, permissionDeniedCount, permissionLauncher, errorMessage, hasAttemptedPermissionPrompt,
                    )
                }
            }
            summary.value?.let { steps ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    listOf(
                        R.string.home_steps_today to steps.todaySteps,
                        R.string.home_steps_week to steps.weekSteps,
                        R.string.home_steps_month to steps.monthSteps,
                    ).forEach { (label, count) ->
                        Column {
                            Text(stringResource(label), color = Color(0xFF667085), fontSize = 13.sp)
                            Text(formatStepsFullCount(count), color = Color(0xFF1F2933), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Text(steps.sourceLabel, color = Color(0xFF98A2B3), fontSize = 12.sp)
            }
            errorMessage.value?.let { Text(it, color = SettingsRed, fontSize = 14.sp) }
            Button(
                onClick = sync,
                enabled = !isSaving.value,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AccentBlue),
            ) {
                Text(stringResource(if (isSaving.value) R.string.home_steps_syncing else R.string.home_steps_sync))
            }
            if (hasReadPermission.value) {
                TextButton(onClick = SyncStepsOpenAccessAction(healthConnectManager, errorMessage)) { Text(stringResource(R.string.home_steps_manage_access)) }
            }
        }
    }
}
