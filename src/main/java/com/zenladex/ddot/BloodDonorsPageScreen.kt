/*
 * Builds the blood-donor page as one composable that keeps all of its state in remembered
 * MutableState holders and passes those same holders to the item classes, the sheets and
 * runSearch. On first composition a LaunchedEffect loads the consent text, the owner profile and
 * the device coordinate, runs a bootstrap search, and then sets didBootstrap. runSearch reads the
 * group set, the query and the coordinate, and writes results, errors, the banner, the mode label
 * and the loading and searched flags. The LazyColumn redraws from those flags. Once any call
 * reports the module disabled, the page shows a placeholder and the settings button is hidden.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.isBloodDonorModuleDisabled
import com.zenladex.ddot.api.models.BloodDonorConsentContent
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.launch

/**
 * Internal so other donor screens share the same accent colour. Used for labels, icons and the
 * progress spinner on this page.
 */
internal val DonorsBrand = Color(0xFFC62828)
/**
 * Secondary text colour shared by the disclaimer, the prompts and the disabled-module body.
 */
internal val DonorsMuted = Color(0xFF6B7280)

/** The radius of a search around the device's location. */
private const val DONOR_SEARCH_RADIUS_KM = 25

/**
 * Blood donors: search donors by blood group around the device, a city or a pincode, call, block
 * or report one; and become a donor (consent, availability, pause, withdraw) in the settings sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BloodDonorsPageScreen(navController: NavHostController) {
    // Every holder below is created once per composition through remember, so it survives
    // recomposition but not leaving the screen. The callbacks and item classes all mutate these
    // same instances, which is how a search started from any control updates the list.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { BloodDonorRepository.get(context) }
    // Starts with one group selected, the first entry of DonorBloodGroup.searchable, so a
    // bootstrap search always has at least one group to query.
    val selectedGroups = remember { mutableStateOf(setOf(DonorBloodGroup.searchable.first())) }
    val locationQuery = remember { mutableStateOf("") }
    // A non-null value makes runSearch default to a radius search, because its includeLocation
    // parameter defaults to lastCoordinate.value != null.
    val lastCoordinate = remember { mutableStateOf<BloodDonorCoordinate?>(null) }
    val includeCompatible = remember { mutableStateOf(true) }
    val results = remember { mutableStateOf(emptyList<BloodDonorSearchResult>()) }
    val hasSearched = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val bannerMessage = remember { mutableStateOf<String?>(null) }
    val isModuleDisabled = remember { mutableStateOf(false) }
    val searchModeLabel = remember { mutableStateOf<String?>(null) }
    // Stays false until the LaunchedEffect finishes its first search. It is handed to the search
    // card and the filter item alongside the other state.
    val didBootstrap = remember { mutableStateOf(false) }
    val showCityPicker = remember { mutableStateOf(false) }
    val showBecomeDonor = remember { mutableStateOf(false) }
    val owner = remember { mutableStateOf<BloodDonorOwnerProfile?>(null) }
    val consent = remember { mutableStateOf<BloodDonorConsentContent?>(null) }
    val callingDonorId = remember { mutableStateOf<String?>(null) }
    val reportDonor = remember { mutableStateOf<BloodDonorSearchResult?>(null) }
    // The result callback is empty, so granting a permission starts nothing here. The launcher is
    // passed to the search card, which decides what to do after asking.
    val locationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // The Unit key runs this block once per entry into composition. The steps run in order, so the
    // bootstrap search already sees the owner status and the coordinate read just before it.
    LaunchedEffect(Unit) {
        // A failed consent load leaves consent null rather than failing the block, so the rest of
        // the start-up still runs.
        consent.value = runCatching { repository.getConsent() }.getOrNull()
        // Only a module-disabled failure changes state here. Any other error leaves owner null and
        // the page usable.
        runCatching { repository.getMe() }
            .onSuccess { owner.value = it }
            .onFailure { if (it.isBloodDonorModuleDisabled()) isModuleDisabled.value = true }
        lastCoordinate.value = BloodDonorLocationProvider.currentCoordinate(context)
        BootstrapSearch(
            context, selectedGroups, errorMessage, isLoading, bannerMessage, locationQuery, lastCoordinate,
            hasSearched, results, repository, includeCompatible, isModuleDisabled, searchModeLabel,
        )()
        // Set only after the bootstrap search returns, including when that search returned early
        // because it had nothing to search by.
        didBootstrap.value = true
    }

    // The top bar and the body both read isModuleDisabled, so one flag change from any call site
    // switches the whole page.
    Scaffold(
        topBar = {
            TopAppBar(
                title = BloodDonorsPageScreenSlots.topBarTitle,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = BloodDonorsPageScreenSlots.backArrowIcon,
                    )
                },
                actions = {
                    if (!isModuleDisabled.value) {
                        // The settings sheet is reachable only while the module is enabled. The
                        // button toggles showBecomeDonor, which the block below renders.
                        BecomeDonorButtonContent(showBecomeDonor, BloodDonorsPageScreenSlots.donorSettingsButtonLabel)
                    }
                },
            )
        },
        content = if (isModuleDisabled.value) BloodDonorsPageScreenSlots.moduleDisabledContent else { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    end = 16.dp,
                    top = padding.calculateTopPadding() + 8.dp,
                    bottom = padding.calculateBottomPadding() + 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Static items use the shared lambdas from BloodDonorsPageScreenSlots, so the same
                // instance is passed on every recomposition.
                item(content = BloodDonorsPageScreenSlots.disclaimerItem)
                // SearchCardItem gets the full state set because it can start searches itself,
                // either by location or by the typed query.
                item {
                    with(
                        SearchCardItem(
                            locationQuery, showCityPicker, includeCompatible, scope, didBootstrap, hasSearched,
                            context, selectedGroups, errorMessage, isLoading, bannerMessage, lastCoordinate,
                            results, repository, isModuleDisabled, searchModeLabel, locationPermissionLauncher,
                        ),
                    ) { invoke() }
                }
                // Header placed above the group filter.
                item(content = BloodDonorsPageScreenSlots.bloodGroupsHeaderItem)
                // BloodDonorsFilterItem receives selectedGroups with the search inputs, so
                // changing the groups can rerun a search with the same query and coordinate.
                item {
                    with(
                        BloodDonorsFilterItem(
                            selectedGroups, scope, didBootstrap, context, errorMessage, isLoading, bannerMessage,
                            locationQuery, lastCoordinate, hasSearched, results, repository, includeCompatible,
                            isModuleDisabled, searchModeLabel,
                        ),
                    ) { invoke() }
                }
                // The results header reads the mode label that runSearch writes, for example the
                // within-km text or the pincode text.
                item {
                    with(ResultsHeaderItem(hasSearched, results, searchModeLabel, errorMessage, bannerMessage)) {
                        invoke()
                    }
                }
                // The banner is its own item above the state item, so a status message shows
                // together with the loading, error, empty or results row.
                bannerMessage.value?.let { message -> item { with(MessageItem(message)) { invoke() } } }
                // Read once so the count, the key and the content lambdas all see the same list
                // even if results.value is replaced mid-frame.
                val items = results.value
                // Branch order decides what shows. Loading wins over an error, an error wins over
                // the not-yet-searched prompt, and the prompt wins over "no matches". Example: a
                // failed search sets hasSearched true and errorMessage non-null, so the error item
                // shows rather than the empty result text.
                when {
                    isLoading.value -> item(content = BloodDonorsPageScreenSlots.findingDonorsItem)
                    // The error item gets the search state so its retry can rerun runSearch with
                    // the current inputs.
                    errorMessage.value != null -> item {
                        BloodDonorErrorItem(
                            errorMessage, scope, context, selectedGroups, isLoading, bannerMessage, locationQuery,
                            lastCoordinate, hasSearched, results, repository, includeCompatible, isModuleDisabled,
                            searchModeLabel,
                        )(this)
                    }
                    // Shown before any search has completed, which includes a bootstrap search
                    // that had neither a coordinate nor a query.
                    !hasSearched.value -> item(content = BloodDonorsPageScreenSlots.findDonorsPromptItem)
                    // Shown after a search that succeeded but merged to zero donors.
                    items.isEmpty() -> item(content = BloodDonorsPageScreenSlots.noMatchesItem)
                    else -> items(
                        count = items.size,
                        key = ItemKey(items, BloodDonorIdSelector),
                        contentType = ItemContentType(items) { "donor" },
                    ) { index ->
                        BloodDonorResultItem(
                            index, items, callingDonorId, scope, context, repository, bannerMessage, results, reportDonor,
                        )
                    }
                }
            }
        },
    )

    // Picking a city replaces the query and drops the coordinate before searching. Otherwise a
    // stored device location would still take precedence through runSearch's includeLocation
    // default.
    if (showCityPicker.value) {
        BloodDonorCityPickerSheet(
            onSelect = { city ->
                locationQuery.value = city
                lastCoordinate.value = null
                scope.launch {
                    initialSearch(
                        context, selectedGroups, errorMessage, isLoading, bannerMessage, locationQuery, lastCoordinate,
                        hasSearched, results, repository, includeCompatible, isModuleDisabled, searchModeLabel,
                    )
                }
            },
            onDismiss = { showCityPicker.value = false },
        )
    }
    // The sheet shares owner, consent, the banner and the module flag with the page. Changes it
    // makes show here without a reload.
    if (showBecomeDonor.value) {
        BloodDonorSettingsSheet(
            owner = owner,
            consent = consent,
            repository = repository,
            statusMessage = bannerMessage,
            isModuleDisabled = isModuleDisabled,
            onDismiss = { showBecomeDonor.value = false },
        )
    }
    // The dialog shows while reportDonor is set. Dismissing it clears the field, and
    // reportBloodDonor receives the same holder along with the banner.
    reportDonor.value?.let { donor ->
        ReportDonorDialog(
            onSubmit = { reason ->
                scope.launch { reportBloodDonor(repository, donor, reason, context, bannerMessage, reportDonor) }
            },
            onDismiss = { reportDonor.value = null },
        )
    }
}

/**
 * Searches donors of every selected group by the device's location (when [includeLocation]), else
 * by the city or 6-digit pincode in [locationQuery], and lists them once each, available donors
 * first, then nearest first. With nothing to search by, a search the user asked for
 * ([forcedSearch], [manual]) says what is missing and the others wait quietly; either way no
 * request is made. [includeCompatibleDonors] overrides the compatible-groups switch for this search.
 */
internal suspend fun runSearch(
    context: Context,
    selectedGroups: MutableState<Set<DonorBloodGroup>>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    bannerMessage: MutableState<String?>,
    locationQuery: MutableState<String>,
    lastCoordinate: MutableState<BloodDonorCoordinate?>,
    hasSearched: MutableState<Boolean>,
    results: MutableState<List<BloodDonorSearchResult>>,
    repository: BloodDonorRepository,
    includeCompatible: MutableState<Boolean>,
    isModuleDisabled: MutableState<Boolean>,
    searchModeLabel: MutableState<String?>,
    forcedSearch: Boolean = false,
    manual: Boolean = false,
    includeCompatibleDonors: Boolean? = null,
    includeLocation: Boolean = lastCoordinate.value != null,
) {
    // Trimmed, so an input of only spaces counts as empty and is never sent as a city.
    val query = locationQuery.value.trim()
    // With includeLocation false the stored coordinate is ignored even if one exists, so the query
    // decides the search.
    val coordinate = if (includeLocation) lastCoordinate.value else null
    // Returns without touching isLoading, hasSearched or the old results. Example: includeLocation
    // true with no stored coordinate always sets the allow-location error. An empty query with no
    // coordinate sets the enter-city error only when forcedSearch or manual is true, and otherwise
    // sets nothing.
    if (coordinate == null && (includeLocation || query.isEmpty())) {
        if (includeLocation) {
            errorMessage.value = context.getString(R.string.donors_error_allow_location)
        } else if (forcedSearch || manual) {
            errorMessage.value = context.getString(R.string.donors_error_enter_city)
        }
        return
    }
    // The query counts as a pincode only when there is no coordinate and it is exactly six digits.
    // Example: "560001" is a pincode, while "56000" or "Pune" falls through to city. With a
    // coordinate, both pincode and city are null.
    val pincode = query.takeIf { coordinate == null && it.length == 6 && it.all(Char::isDigit) }
    val city = query.takeIf { coordinate == null && pincode == null }
    // A one-off override is wrapped in a fresh state so searchDonors gets the type it expects, and
    // the user's compatible switch stays unchanged.
    val compatible = includeCompatibleDonors?.let { mutableStateOf(it) } ?: includeCompatible
    // The loading flag and the cleared messages are set before any call, so the list shows the
    // spinner immediately.
    isLoading.value = true
    errorMessage.value = null
    bannerMessage.value = null
    // Calls searchDonors once per selected group, one after another in set order. The radius is
    // passed only with a coordinate.
    val responses = selectedGroups.value.map { group ->
        searchDonors(
            repository, group, coordinate?.latitude, coordinate?.longitude,
            coordinate?.let { DONOR_SEARCH_RADIUS_KM.toDouble() }, pincode, city, compatible,
        )
    }
    // Only the first failure counts. Any failure discards every successful group result.
    val failure = responses.firstNotNullOfOrNull { it.exceptionOrNull() }
    when {
        // On this path results and the mode label keep their previous values, and the page
        // switches to the disabled placeholder.
        failure?.isBloodDonorModuleDisabled() == true -> isModuleDisabled.value = true
        failure != null -> {
            results.value = emptyList()
            errorMessage.value = failure.toDisplayMessage()
        }
        else -> {
            // Merging removes a donor returned for two groups. It then sorts by
            // DonorUnavailableSortKey first and DonorDistanceSortKey second, so the second key
            // only orders donors that tie on the first.
            results.value = responses.flatMap { it.getOrThrow().results }
                .distinctBy(BloodDonorIdSelector)
                .sortedWith(compareBy(DonorUnavailableSortKey, DonorDistanceSortKey))
            // The label is localised for radius and pincode searches. For a city search it is the
            // trimmed query as typed.
            searchModeLabel.value = when {
                coordinate != null -> context.getString(R.string.donors_mode_within_km, DONOR_SEARCH_RADIUS_KM)
                pincode != null -> context.getString(R.string.donors_mode_pincode, pincode)
                else -> city
            }
        }
    }
    // Both flags are reset on every path past the early return, including a failure, so the
    // spinner always stops once requests have been made.
    hasSearched.value = true
    isLoading.value = false
}

/** Runs a search around the coordinate just taken (see SearchCardItem's nearby button). */
internal class LocationSearchBlock(
    private val context: Context,
    private val selectedGroups: MutableState<Set<DonorBloodGroup>>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val bannerMessage: MutableState<String?>,
    private val locationQuery: MutableState<String>,
    private val lastCoordinate: MutableState<BloodDonorCoordinate?>,
    private val hasSearched: MutableState<Boolean>,
    private val results: MutableState<List<BloodDonorSearchResult>>,
    private val repository: BloodDonorRepository,
    private val includeCompatible: MutableState<Boolean>,
    private val isModuleDisabled: MutableState<Boolean>,
    private val searchModeLabel: MutableState<String?>,
) {
    /**
     * Collects the page state once at construction, so the nearby button can start locationSearch
     * with a plain invoke() call.
     */
    suspend operator fun invoke() = locationSearch(
        context, selectedGroups, errorMessage, isLoading, bannerMessage, locationQuery, lastCoordinate,
        hasSearched, results, repository, includeCompatible, isModuleDisabled, searchModeLabel,
    )
}

/** Hands a picked city or pincode on and closes the picker; a blank choice is ignored. */
internal fun commitCity(name: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // Example: "  Pune " is passed on as "Pune". A name of only spaces returns before either
    // callback runs, so the picker stays open.
    val value = name.trim()
    if (value.isEmpty()) return
    // The value is passed on before the picker closes, so the caller's selection logic runs while
    // the sheet is still shown.
    onSelect(value)
    onDismiss()
}

@Composable
internal fun BloodDonorsTopBarTitle() {
    // The same string resource as the home page's donors link, so both places use the same name.
    Text(stringResource(R.string.home_link_donors), fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun BloodDonorsBackArrowIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

@Composable
internal fun BloodDonorsDonorSettingsButtonLabel() {
    Text(stringResource(R.string.donors_donor_settings), color = DonorsBrand, fontWeight = FontWeight.SemiBold)
}

/** Shown in place of the page while the backend has the donor module switched off. */
@Composable
internal fun BloodDonorsModuleDisabledContent(padding: PaddingValues) {
    // The incoming Scaffold padding is applied first, then 24dp more, so the centred text clears
    // the top bar.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.donors_coming_soon), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.donors_module_disabled), color = DonorsMuted)
    }
}

@Composable
internal fun BloodDonorsDisclaimerItem() {
    Text(stringResource(R.string.donors_disclaimer), color = DonorsMuted, fontSize = 13.sp)
}

@Composable
internal fun BloodDonorsBloodGroupsHeaderItem() {
    Text(stringResource(R.string.donors_blood_groups), fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun BloodDonorsFindingDonorsItem() {
    // A small fixed-size spinner sits in a row with the text, so the loading item has roughly the
    // height of a text line, not a full-page overlay.
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = DonorsBrand, strokeWidth = 2.dp)
        Text(stringResource(R.string.donors_finding), modifier = Modifier.padding(start = 12.dp))
    }
}

@Composable
internal fun BloodDonorsFindDonorsPromptItem() {
    // Two centred lines, a bold title over a muted subtitle, used as the prompt before the first
    // search.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.donors_empty_title), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.donors_empty_subtitle), color = DonorsMuted, fontSize = 13.sp)
    }
}

@Composable
internal fun BloodDonorsNoMatchesItem() {
    Text(
        stringResource(R.string.donors_no_matches),
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = DonorsMuted,
    )
}

@Composable
internal fun BloodDonorsNearMeButtonContent() {
    // The icon has no description, so the text beside it labels the button.
    Icon(Icons.Filled.MyLocation, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(stringResource(R.string.donors_near_me), modifier = Modifier.padding(start = 8.dp))
}

@Composable
internal fun BloodDonorsCityOrPincodeButtonContent() {
    Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(stringResource(R.string.donors_city_or_pincode), modifier = Modifier.padding(start = 8.dp))
}

@Composable
internal fun BloodDonorsClearLocationIcon() {
    // Unlike the button icons above, this icon stands alone and carries its own content
    // description.
    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.donors_cd_clear))
}

@Composable
internal fun BloodDonorsCallIcon() {
    // Tinted with the brand colour so the call action stands out from the muted rows.
    Icon(Icons.Filled.Call, contentDescription = stringResource(R.string.donors_cd_call), tint = DonorsBrand)
}

@Composable
internal fun BloodDonorsMoreMenuIcon() {
    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.donors_cd_more))
}

@Composable
internal fun BloodDonorsBlockMenuItemText() {
    Text(stringResource(R.string.donors_block))
}

@Composable
internal fun BloodDonorsReportMenuItemText() {
    Text(stringResource(R.string.donors_report))
}

@Composable
internal fun BloodDonorsWithdrawDialogTitle() {
    Text(stringResource(R.string.donors_withdraw_title))
}

@Composable
internal fun BloodDonorsWithdrawDialogText() {
    Text(stringResource(R.string.donors_withdraw_body))
}

@Composable
internal fun BloodDonorsWithdrawConfirmLabel() {
    // The confirm label is bold brand colour, which sets the destructive withdraw choice apart
    // from its plain counterpart.
    Text(stringResource(R.string.donors_withdraw_confirm), color = DonorsBrand, fontWeight = FontWeight.Bold)
}

@Composable
internal fun BloodDonorsStopBeingDonorLabel() {
    Text(stringResource(R.string.donors_withdraw_cta), color = DonorsBrand)
}

@Composable
internal fun BloodDonorsClearFiltersLabel() {
    Text(stringResource(R.string.donors_clear), color = DonorsBrand)
}

@Composable
internal fun BloodDonorsReportDialogTitle() {
    Text(stringResource(R.string.donors_report_title))
}

@Composable
internal fun BloodDonorsCityPickerTitle() {
    // A larger semibold title, because it heads a bottom sheet rather than a dialog.
    Text(stringResource(R.string.donors_picker_title), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}
