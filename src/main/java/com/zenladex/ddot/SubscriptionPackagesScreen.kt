/*
 * Lets the user browse CGM store packages, pick one and start a checkout that ends in Contact us
 * rather than a purchase. The screen keeps its loading flag, error, package list, module-disabled
 * flag, selected id and checkout card in remembered states. It gives these states to a
 * SubscriptionPackagesLoader, which is loaded once on entry and again from retry buttons.
 * loadPackages updates the same kind of states: the list, the selection, the disabled flag or an
 * error. The body shows exactly one of five states, in order: spinner, shop unavailable, error,
 * empty, or the cards with a checkout button. Setting checkoutPackage opens the checkout dialog.
 */
package com.zenladex.ddot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.CgmPackageRepository
import com.zenladex.ddot.api.commerceUserFacingMessage
import com.zenladex.ddot.api.isCgmPackageModuleDisabled
import com.zenladex.ddot.api.models.CgmStorePackageCard
import com.zenladex.ddot.api.models.badgeLabel
import com.zenladex.ddot.api.models.coverLabel
import com.zenladex.ddot.api.models.ctaTitle
import com.zenladex.ddot.api.models.formattedPerDevice
import com.zenladex.ddot.api.models.shortTitle
import kotlinx.coroutines.launch

/**
 * Brand colour for the selected card's border, badges, the discount chip and the buttons.
 */
internal val packageBrand = Color(0xFF0A6BA3)
/**
 * Muted colour for secondary text: cover label, struck price, per-device chip, features and
 * notices.
 */
internal val packageSoftInk = Color(0xFF737986)
private val packageInk = Color(0xFF1A1C24)

/**
 * Loads the store's packages. A disabled module empties the list and is not an error; the first
 * available recommended package (else the first available one) is selected when none is.
 */
internal suspend fun loadPackages(
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    repository: CgmPackageRepository,
    packages: MutableState<List<CgmStorePackageCard>>,
    isModuleDisabled: MutableState<Boolean>,
    selectedId: MutableState<String?>,
) {
    // Set before the request so the spinner branch can show while the list is still empty.
    isLoading.value = true
    // Cleared first so an old error does not hide a successful result.
    errorMessage.value = null
    // Any exception from listPackages goes to onFailure; on failure the current list and selection
    // are left as they are unless the module is disabled.
    runCatching { repository.listPackages() }
        .onSuccess { list ->
            isModuleDisabled.value = false
            // The whole list is replaced, not merged with the previous one.
            packages.value = list
            // A selection that still matches a card is kept. For example, with cards A
            // (unavailable, recommended), B (available) and C (available, recommended) and no
            // match, the available cards are B and C, so C is selected. With no available cards
            // the selection becomes null.
            if (list.none { it.id == selectedId.value }) {
                val available = list.filter { it.isAvailable }
                selectedId.value = (available.firstOrNull { it.recommended } ?: available.firstOrNull())?.id
            }
        }
        .onFailure {
            // A disabled module is shown as its own state: the list is emptied and, because the
            // error was cleared above, no error text appears.
            if (it.isCgmPackageModuleDisabled()) {
                isModuleDisabled.value = true
                packages.value = emptyList()
            } else {
                // Any other failure sets a user-facing message and keeps the packages that were
                // already loaded.
                errorMessage.value = it.commerceUserFacingMessage()
            }
        }
    // Runs after both outcomes, so the spinner condition can end.
    isLoading.value = false
}

/** One store package: title, cover, price, badges and features; a click selects it. */
@Composable
private fun PackageCard(card: CgmStorePackageCard, selected: Boolean, onSelect: () -> Unit) {
    // A selected card gets a 2dp brand border, and others a 1dp grey one. The click is disabled
    // for unavailable cards, so they cannot become the selection by tapping.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(BorderStroke(if (selected) 2.dp else 1.dp, if (selected) packageBrand else Color(0xFFE4E7EC)), RoundedCornerShape(16.dp))
            .clickable(enabled = card.isAvailable, onClick = onSelect)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(card.shortTitle(), color = packageInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The badge is shown only when badgeLabel returns a value.
            card.badgeLabel()?.let { Text(it, color = packageBrand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
        Text(card.coverLabel(), color = packageSoftInk, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            Text(card.price.formatted, color = packageInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The original price is struck through, and shown only when there is a discount
            // greater than 0.
            if (card.discountPercent > 0) {
                Text(card.originalPrice.formatted, color = packageSoftInk, fontSize = 14.sp, textDecoration = TextDecoration.LineThrough)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The save chip uses the same discount condition as the struck price, so both show or
            // both are hidden.
            if (card.discountPercent > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PackageCardSlots.discountPercentIcon()
                    // The leading space separates the text from the icon drawn just before it.
                    Text(" ${stringResource(R.string.packages_save_percent, card.discountPercent)}", color = packageBrand, fontSize = 12.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                PackageCardSlots.perDeviceIcon()
                Text(" ${stringResource(R.string.packages_per_device_chip, card.formattedPerDevice())}", color = packageSoftInk, fontSize = 12.sp)
            }
        }
        // Each feature becomes its own bulleted line, in list order.
        card.features.forEach { Text("• $it", color = packageSoftInk, fontSize = 13.sp) }
        // Unavailable cards stay in the list with a notice instead of being hidden.
        if (!card.isAvailable) Text(stringResource(R.string.packages_unavailable), color = packageSoftInk, fontSize = 13.sp)
    }
}

/** The store's CGM packages. Nothing is bought in the app: checkout sends the user to Contact us. */
@Composable
internal fun SubscriptionPackagesScreen(navController: NavHostController) {
    val context = LocalContext.current
    val repository = remember(context) { CgmPackageRepository.get(context) }
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner, not the empty text.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val packages = remember { mutableStateOf<List<CgmStorePackageCard>>(emptyList()) }
    val isModuleDisabled = remember { mutableStateOf(false) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val checkoutPackage = remember { mutableStateOf<CgmStorePackageCard?>(null) }
    // remember has no keys, so the loader keeps the repository and states from the first
    // composition.
    val loader = remember {
        SubscriptionPackagesLoader(isLoading, errorMessage, repository, packages, isModuleDisabled, selectedId)
    }
    // Runs the load on the composition's scope so a retry tap does not block the click handler.
    val retry: () -> Unit = { scope.launch { loader.load() } }

    // The key is Unit, so the load runs once when the screen enters composition.
    LaunchedEffect(Unit) { loader.load() }

    Scaffold(
        topBar = { DetailScreenTopAppBar(stringResource(R.string.packages_select_title), onBack = { navController.popBackStack() }) },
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
            val error = errorMessage.value
            // Branch order decides what is shown. A reload with cards already listed skips the
            // spinner, because the list is not empty, and keeps showing the cards. If that reload
            // then fails, the error branch replaces the cards with the error and a retry button.
            when {
                isLoading.value && packages.value.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(32.dp), color = packageBrand)
                isModuleDisabled.value -> {
                    Text(stringResource(R.string.packages_shop_unavailable), color = packageSoftInk)
                    // In debug builds the button retries the load; otherwise it goes back.
                    TextButton(onClick = { if (BuildConfig.DEBUG) retry() else navController.popBackStack() }) {
                        SubscriptionPackagesScreenSlots.unavailableActionLabel()
                    }
                }
                error != null -> {
                    Text(error, color = SettingsRed)
                    TextButton(onClick = retry, content = SubscriptionPackagesScreenSlots.errorRetryLabel)
                }
                packages.value.isEmpty() -> {
                    Text(stringResource(R.string.packages_empty), color = packageSoftInk)
                    TextButton(onClick = retry, content = SubscriptionPackagesScreenSlots.emptyRetryLabel)
                }
                else -> {
                    Text(stringResource(R.string.packages_choose_plan), color = packageInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Every card is drawn, including unavailable ones, and tapping an available
                    // card makes it the selection.
                    packages.value.forEach { card ->
                        PackageCard(card, selected = card.id == selectedId.value) { selectedId.value = card.id }
                    }
                    // The checkout button appears only when the selected id matches a loaded card;
                    // with a null selection there is no button.
                    packages.value.firstOrNull { it.id == selectedId.value }?.let { selected ->
                        Button(
                            onClick = { checkoutPackage.value = selected },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = packageBrand),
                        ) {
                            Text(selected.ctaTitle())
                        }
                    }
                }
            }
        }
    }

    // The dialog stays open while checkoutPackage is set. Outside taps and the close button use
    // ClearCheckoutPackage, and the confirm button uses NavigateToContactUs, both given the
    // checkoutPackage state.
    checkoutPackage.value?.let { card ->
        AlertDialog(
            onDismissRequest = ClearCheckoutPackage(checkoutPackage),
            title = { Text(card.shortTitle()) },
            text = { Text("${card.coverLabel()} · ${card.price.formatted}\n${stringResource(R.string.packages_checkout_notice)}") },
            confirmButton = {
                Button(
                    onClick = NavigateToContactUs(navController, checkoutPackage),
                    colors = ButtonDefaults.buttonColors(containerColor = packageBrand),
                    content = SubscriptionPackagesScreenSlots.contactToBuyLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = ClearCheckoutPackage(checkoutPackage), content = SubscriptionPackagesScreenSlots.closeCheckoutLabel)
            },
        )
    }
}
