/*
 * Draws the top header card of the health dashboard: an avatar, the user's name, a subtitle or a
 * premium badge, optional cart and notification tiles, and an optional row for switching profiles,
 * all over a layered decorative background. HealthDashboardHeaderCard works out the shared state:
 * whether the premium badge shows, the list of profile chips and which photo URL to use. It then
 * passes plain values down to private composables, which hold no state of their own. Premium
 * status comes from a profile id that a LaunchedEffect resolves and from entitlements collected
 * from CgmEntitlementStore. ShareDto entries become HeaderProfileChip values through the extension
 * at the end of the file.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.ApiConfig
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.models.ShareDto
import java.util.Locale

/**
 * Colour palette shared by every composable in this file, so changing a value here restyles each
 * place that uses it.
 */
private val Ink = Color(0xFF1A1C24)
private val Muted = Color(0xFF808080)
private val Accent = Color(0xFF0A6BA3)
private val TileBorder = Color.Black.copy(alpha = 0.08f)
private val PremiumGold = Color(0xFFD99E2E)
private val PremiumGoldLight = Color(0xFFFBDB73)
private val PremiumInk = Color(0xFF734805)
private val NotificationTileBg = Color(0xFFF5F7FA)

/**
 * Entry point of the header. It resolves premium state and the chip list, then picks one of two
 * layouts. With a positive profileSwitcherOffset and at least one chip, it uses an overlay layout
 * that pushes the switcher down by that many dp. Otherwise it uses a stacked column where the
 * switcher follows the main row. Callbacks that are null leave the matching controls drawn but not
 * clickable.
 */
@Composable
fun HealthDashboardHeaderCard(
    userName: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    profilePhotoUrl: String? = null,
    profileId: String? = null,
    sharedProfiles: List<ShareDto> = emptyList(),
    additionalProfileChips: List<HeaderProfileChip> = emptyList(),
    selectedProfileId: String? = null,
    hasUnreadNotifications: Boolean = false,
    showCartButton: Boolean = false,
    showPremiumBadge: Boolean = true,
    /** Adds a status-bar inset spacer above the card content. */
    includeStatusBarPadding: Boolean = true,
    onNotificationClick: (() -> Unit)? = null,
    onCartClick: (() -> Unit)? = null,
    onProfileSelect: ((HeaderProfileChip) -> Unit)? = null,
    /** How far the profile switcher is shifted down below the banner (dp). */
    profileSwitcherOffset: Float = 0f,
    contentBottomPadding: Dp? = null,
    /** Uses the larger full-width paddings when true. */
    isFullWidth: Boolean = true
) {
    val context = LocalContext.current
    // The repository is remembered per Context, so recomposition does not call AuthRepository.get
    // again unless the Context changes.
    val authRepository = remember(context) { AuthRepository.get(context) }
    // Keying on profileId resets the state to the caller's id whenever that argument changes,
    // before the effect below gets a chance to run.
    var resolvedProfileId by remember(profileId) { mutableStateOf(profileId) }

    // Resolution runs only while the badge is shown. It tries the caller's id first, then the
    // repository's primary profile id, with any thrown exception turned into null. Last it tries
    // the cached primary id. After that it asks the entitlement store to refresh, which in turn
    // feeds the collected flow below.
    LaunchedEffect(profileId, authRepository, showPremiumBadge) {
        if (!showPremiumBadge) return@LaunchedEffect
        resolvedProfileId = profileId
            ?: runCatching { authRepository.getPrimaryProfileId() }.getOrNull()
            ?: authRepository.getCachedPrimaryProfileId()
        CgmEntitlementStore.refresh(context)
    }
    // Collected as state, so each new entitlement emission recomposes the header.
    val cgmEntitlements by CgmEntitlementStore.entitlements.collectAsState()
    // cgmEntitlements is a key only so that the package check reruns after each store update. Its
    // value is never read inside the block. When showPremiumBadge is false, the && short-circuits
    // and PackagePresence is never queried.
    val hasPremiumPackage = remember(resolvedProfileId, cgmEntitlements, showPremiumBadge) {
        showPremiumBadge && PackagePresence.hasActivePackage(context, resolvedProfileId)
    }
    // Shared profiles come first, in their given order, followed by the extra chips. Both lists
    // empty gives an empty list, and then no switcher is drawn in either layout.
    val chips = remember(sharedProfiles, additionalProfileChips) {
        sharedProfiles.map { it.toHeaderProfileChip() } + additionalProfileChips
    }
    val currentUserPhotoUrl = rememberCurrentUserPhotoUrl()
    // A blank caller URL is treated the same as null and falls back to the signed-in user's photo
    // URL.
    val displayPhotoUrl = profilePhotoUrl?.takeIf { it.isNotBlank() } ?: currentUserPhotoUrl

    // Full width uses 18dp for side and top padding, otherwise 16dp. For example, isFullWidth =
    // false with no contentBottomPadding gives 16dp on every side.
    val hPad = if (isFullWidth) 18.dp else 16.dp
    val topPad = if (isFullWidth) 18.dp else 16.dp
    // An explicit contentBottomPadding always wins. It is only used by the stacked layout, because
    // the overlay layout uses a fixed 27dp bottom padding instead.
    val bottomPad = contentBottomPadding ?: if (isFullWidth) 20.dp else 16.dp

    Column(modifier = modifier.fillMaxWidth()) {
        // Skip this when a parent already handles the insets, or the header would be pushed down
        // twice.
        if (includeStatusBarPadding) {
            // Keeps the header content below the status bar.
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.safeDrawing))
        }

        Box(modifier = Modifier.fillMaxWidth()) {
            // matchParentSize sizes the background to the content box after measuring, so the
            // decoration never makes the header taller.
            HealthDashboardHeaderBackground(modifier = Modifier.matchParentSize())

            // Both conditions must hold for the overlay layout. For example, an offset of 24 with
            // no chips still falls through to the stacked layout.
            if (profileSwitcherOffset > 0f && chips.isNotEmpty()) {
                // Overlay layout: switcher hangs below the banner.
                Column(modifier = Modifier.fillMaxWidth().padding(bottom = 27.dp)) {
                    // HeaderMainRow adds its own horizontal and top padding, because this column
                    // only pads the bottom.
                    HeaderMainRow(
                        userName = userName,
                        subtitle = subtitle ?: stringResource(R.string.home_welcome_back),
                        isPremium = hasPremiumPackage,
                        profilePhotoUrl = displayPhotoUrl,
                        hasUnreadNotifications = hasUnreadNotifications,
                        showCartButton = showCartButton,
                        hPad = hPad,
                        topPad = topPad,
                        onNotificationClick = onNotificationClick,
                        onCartClick = onCartClick
                    )

                    // offset moves the row only when it is drawn, not when it is measured. The
                    // header's height therefore stays the same, and a large offset makes the
                    // switcher hang past the background.
                    ProfileSwitcherRow(
                        chips = chips,
                        selectedProfileId = selectedProfileId,
                        onProfileSelect = onProfileSelect,
                        modifier = Modifier
                            .padding(horizontal = hPad)
                            .padding(top = 12.dp)
                            .offset(y = profileSwitcherOffset.dp)
                    )
                }
            } else {
                // Stacked layout: single column so profile card follows header height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = hPad)
                        .padding(top = topPad, bottom = bottomPad),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The padding is already on the enclosing column here, so the bare content
                    // variant is used to avoid padding twice.
                    HeaderMainRowContent(
                        userName = userName,
                        subtitle = subtitle ?: stringResource(R.string.home_welcome_back),
                        isPremium = hasPremiumPackage,
                        profilePhotoUrl = displayPhotoUrl,
                        hasUnreadNotifications = hasUnreadNotifications,
                        showCartButton = showCartButton,
                        onNotificationClick = onNotificationClick,
                        onCartClick = onCartClick
                    )

                    if (chips.isNotEmpty()) {
                        // Reached only with an offset of zero or less, so any negative offset
                        // shifts the switcher upward toward the main row.
                        ProfileSwitcherRow(
                            chips = chips,
                            selectedProfileId = selectedProfileId,
                            onProfileSelect = onProfileSelect,
                            modifier = Modifier.offset(y = profileSwitcherOffset.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps HeaderMainRowContent with the caller's horizontal and top padding for the overlay layout.
 */
@Composable
private fun HeaderMainRow(
    userName: String,
    subtitle: String,
    isPremium: Boolean,
    profilePhotoUrl: String?,
    hasUnreadNotifications: Boolean,
    showCartButton: Boolean,
    hPad: Dp,
    topPad: Dp,
    onNotificationClick: (() -> Unit)?,
    onCartClick: (() -> Unit)?
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = hPad)
            .padding(top = topPad)
    ) {
        HeaderMainRowContent(
            userName = userName,
            subtitle = subtitle,
            isPremium = isPremium,
            profilePhotoUrl = profilePhotoUrl,
            hasUnreadNotifications = hasUnreadNotifications,
            showCartButton = showCartButton,
            onNotificationClick = onNotificationClick,
            onCartClick = onCartClick
        )
    }
}

/**
 * Lays out the avatar, a text column and the action tiles in one row, spaced 12dp apart.
 */
@Composable
private fun HeaderMainRowContent(
    userName: String,
    subtitle: String,
    isPremium: Boolean,
    profilePhotoUrl: String?,
    hasUnreadNotifications: Boolean,
    showCartButton: Boolean,
    onNotificationClick: (() -> Unit)?,
    onCartClick: (() -> Unit)?
) {
    val context = LocalContext.current
    // The value is expanded to a full URL before the blank check below, so the check applies to
    // ApiConfig's result rather than to the raw value.
    val photoUrl = profilePhotoUrl?.let { ApiConfig.fullPhotoUrl(it) }
    // The image request is rebuilt only when the resolved URL changes, not on every recomposition.
    val photoModel = remember(photoUrl) {
        photoUrl?.takeIf { it.isNotBlank() }?.let { buildProfilePhotoRequest(context, it) }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        HeaderMainAvatar(
            photoModel = photoModel,
            userName = userName,
            modifier = Modifier.size(58.dp)
        )

        // weight(1f) lets the text column take whatever space the avatar and tiles leave over, so
        // long names get an ellipsis instead of pushing the buttons off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = userName,
                color = Ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // For premium users the badge takes the subtitle's place, so the two are never shown
            // together.
            if (isPremium) {
                PremiumBadge()
            } else {
                Text(
                    text = subtitle,
                    color = Muted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The cart tile is placed before the notification tile, so the notification tile stays
            // at the far end of the row.
            if (showCartButton) {
                CartButton(onCartClick = onCartClick)
            }
            NotificationButton(
                hasUnread = hasUnreadNotifications,
                onClick = onNotificationClick
            )
        }
    }
}

/**
 * Clips the avatar to a circle with a white fill and an accent ring. The content is chosen by what
 * data exists.
 */
@Composable
private fun HeaderMainAvatar(
    photoModel: Any?,
    userName: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color.White)
            .border(2.dp, Accent, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // AppProfileAvatar is used when either a photo model or a non-blank name exists. The logo
        // fallback appears only when both are missing.
        if (photoModel != null || userName.isNotBlank()) {
            AppProfileAvatar(
                imageModel = photoModel,
                fullName = userName,
                contentDescription = stringResource(R.string.home_cd_profile_photo),
                modifier = Modifier.fillMaxSize(),
                backgroundColor = Color.White,
                textColor = Accent,
                fontSize = 20.sp
            )
        } else {
            // No photo and no name: show the app logo instead.
            Image(
                painter = painterResource(R.drawable.ddot_logo),
                contentDescription = stringResource(R.string.home_cd_profile),
                modifier = Modifier.size(27.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Pill-shaped premium label with a gold gradient.
 */
@Composable
private fun PremiumBadge() {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(
                Brush.linearGradient(
                    colors = listOf(PremiumGoldLight, PremiumGold.copy(alpha = 0.85f)),
                    start = Offset(0f, 0f),
                    end = Offset(100f, 100f)
                )
            )
            .border(1.dp, Color.White.copy(alpha = 0.55f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.ic_crown),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
        Text(
            text = stringResource(R.string.home_premium_badge_cgm_user),
            color = PremiumInk,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Fixed 42dp rounded tile with a cart icon and a small red dot in its top-end corner.
 */
@Composable
private fun CartButton(
    onCartClick: (() -> Unit)?
) {
    val cartModifier = Modifier
        .size(42.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(Accent.copy(alpha = 0.12f))
        .border(1.dp, Accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
        .then(
            if (onCartClick != null) {
                Modifier.clickable(onClick = onCartClick)
            } else {
                Modifier
            }
        )
    Box(modifier = cartModifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.ic_cart),
            contentDescription = stringResource(R.string.home_cd_cart),
            modifier = Modifier.size(15.dp)
        )
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (-6).dp, y = 6.dp)
                .size(8.dp)
                .background(Color.Red, CircleShape)
        )
    }
}

/**
 * Notification tile with the same size and shape as the cart tile. The red dot appears only when
 * hasUnread is true.
 */
@Composable
private fun NotificationButton(
    hasUnread: Boolean,
    onClick: (() -> Unit)?
) {
    val baseModifier = Modifier
        .size(42.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(NotificationTileBg)
        .border(1.dp, TileBorder, RoundedCornerShape(12.dp))

    val iconModifier = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        // indication = null turns off the press ripple, so taps give no visual feedback.
        baseModifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    } else {
        baseModifier
    }

    Box(
        modifier = iconModifier,
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.ic_notifications),
            contentDescription = stringResource(R.string.home_cd_notifications),
            modifier = Modifier.size(16.dp)
        )
        if (hasUnread) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-6).dp, y = 6.dp)
                    .size(8.dp)
                    .background(Color.Red, CircleShape)
            )
        }
    }
}

/**
 * Scrollable strip of profile chips in a rounded translucent frame.
 */
@Composable
private fun ProfileSwitcherRow(
    chips: List<HeaderProfileChip>,
    selectedProfileId: String?,
    onProfileSelect: ((HeaderProfileChip) -> Unit)?,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.72f))
            .border(1.dp, TileBorder, RoundedCornerShape(18.dp))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 1dp divider is placed before every chip except the first, so three chips get two
        // dividers.
        chips.forEachIndexed { index, chip ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .width(1.dp)
                        .height(34.dp)
                        .background(Color(0xFFE0E3E8))
                )
            }
            ProfileChipButton(
                chip = chip,
                isSelected = selectedProfileId == chip.id,
                onClick = { onProfileSelect?.invoke(chip) }
            )
        }
    }
}

/**
 * Shows the chip's name, an optional relationship line, and an accent underline when the chip is
 * selected.
 */
@Composable
private fun ProfileChipButton(
    chip: HeaderProfileChip,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = chip.name,
            color = if (isSelected) Accent else Ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // An empty relationship leaves out the second line entirely. toHeaderProfileChip produces
        // an empty relationship for blank values and for ones that repeat the name.
        if (chip.relationship.isNotEmpty()) {
            Text(
                text = chip.relationship,
                color = Muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
        if (isSelected) {
            Spacer(Modifier.height(4.dp))
            // fillMaxWidth here spans the column, whose width is set by the wider of the two text
            // lines.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Accent)
            )
        }
    }
}

/**
 * Paints the header background in layers from back to front: a diagonal base wash, three soft
 * radial blobs, a wave along the bottom edge, and a horizontal white sheen on top.
 */
@Composable
private fun HealthDashboardHeaderBackground(modifier: Modifier = Modifier) {
    Box(modifier = modifier) {
        // Base wash across the whole header.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFF7FAFF),
                            Color.White,
                            Color(0xFFF2F7FC)
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                    )
                )
        )
        // Each blob is set by size and offset, not alignment, so it sits relative to the top-start
        // corner and can reach past the header's edges.
        Box(
            modifier = Modifier
                .size(220.dp)
                .offset(x = 120.dp, y = (-52).dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF8CC7FA).copy(alpha = 0.42f),
                            Color(0xFF8CC7FA).copy(alpha = 0.08f),
                            Color.Transparent
                        )
                    ),
                    shape = CircleShape
                )
        )
        Box(
            modifier = Modifier
                .size(width = 180.dp, height = 140.dp)
                .offset(x = (-90).dp, y = 8.dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF73D1E0).copy(alpha = 0.32f),
                            Color.Transparent
                        )
                    ),
                    shape = CircleShape
                )
        )
        Box(
            modifier = Modifier
                .size(130.dp)
                .offset(x = 40.dp, y = 36.dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFFB8AEF5).copy(alpha = 0.28f),
                            Color.Transparent
                        )
                    ),
                    shape = CircleShape
                )
        )
        // The canvas covers only the bottom 88dp and is aligned to the bottom centre, so the wave
        // follows the header's lower edge at any height.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .align(Alignment.BottomCenter)
        ) {
            // Soft wave along the bottom edge of the header.
            val wave = Path().apply {
                // The wave is traced as a fraction of the canvas size. With a 400x100 canvas it
                // starts at (0,55), curves through control points (120,20) and (280,90) to
                // (400,45), then closes along the bottom edge.
                moveTo(0f, size.height * 0.55f)
                cubicTo(
                    size.width * 0.3f, size.height * 0.2f,
                    size.width * 0.7f, size.height * 0.9f,
                    size.width, size.height * 0.45f
                )
                lineTo(size.width, size.height)
                lineTo(0f, size.height)
                close()
            }
            // At 35% white, the wave lightens the layers under it without hiding them.
            drawPath(path = wave, color = Color.White.copy(alpha = 0.35f))
        }
        // Drawn last so it lies over the blobs and the wave. It is brighter at the left, clear in
        // the middle and softer at the right.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.55f),
                            Color.Transparent,
                            Color.White.copy(alpha = 0.35f)
                        )
                    )
                )
        )
    }
}

/**
 * Turns a share into a chip, keeping its id and display name and cleaning up the relationship
 * label.
 */
private fun ShareDto.toHeaderProfileChip(): HeaderProfileChip {
    val name = displayName
    val relation = relationship.trim()
    // For example, with the name "Mum", a relationship of " mum " becomes an empty string because
    // it repeats the name. A relationship of "sister" becomes "Sister", with the first letter
    // uppercased in the root locale.
    val relationText = when {
        relation.isEmpty() -> ""
        relation.equals(name, ignoreCase = true) -> ""
        else -> relation.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) }
    }
    // The original ShareDto is kept on the chip, so onProfileSelect handlers can read the full
    // share.
    return HeaderProfileChip(
        id = id,
        name = name,
        relationship = relationText,
        share = this
    )
}
