/*
 * Draws a bottom navigation bar: a white, shadowed bar with rounded top corners and a circular
 * notch cut from the middle of its top edge, two labelled tab buttons on each side, and a round
 * add button floating over the notch. BottomNavigationBar stacks the bar in a fixed-height Box,
 * then a Spacer as tall as the system navigation bar inset, so the white background reaches the
 * screen edge. Tab taps and add taps both go through the one onTabSelected callback. The caller
 * owns the selection and passes it in as selectedTab, which only sets the tab colours. The notch,
 * gap and button offset are derived from the size values at the top.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val barHeight = 88.dp
private val cornerRadius = 26.dp
private val fabSize = 64.dp
private val notchBreathing = 18.dp
private val fabReserve = 26.dp
private val sideIconSize = 44.dp
private val plusSymbolSize = 24.dp
private val horizontalPadding = 22.dp
private val iconRowTop = 8.dp
private val iconRowBottom = 10.dp
private val tabIconFrameHeight = 32.dp
private val tabWidth = 62.dp
private val labelFontSize = 11.sp
private val barBackground = Color.White
private val activeColor = Color(0xFF0A6BA3)
private val inactiveColor = Color(0xFF969FAF)
private val barShadowColor = Color.Black.copy(alpha = 0.1f)
private val fabShadowDefault = Color.Black.copy(alpha = 0.22f)
private val fabShadowPressed = Color.Black.copy(alpha = 0.15f)

/**
 * 32dp + 18dp = 50dp, so the cut-out leaves an 18dp ring of clear space around the 64dp button.
 */
private val notchRadius: Dp
    get() = fabSize / 2 + notchBreathing

/**
 * 64dp + 26dp = 90dp of empty width in the icon row, so the inner tabs never sit under the add
 * button.
 */
private val fabReserveWidth: Dp
    get() = fabSize + fabReserve

/**
 * -(88 - 32 - 6) = -50dp. With the button aligned to the bar's bottom, its bottom edge moves to
 * 38dp from the bar top and its centre to 6dp below the top edge, just inside the notch circle
 * centred on that edge.
 */
private val fabVerticalOffset: Dp
    get() = -(barHeight - (fabSize / 2) - 6.dp)

@Composable
fun BottomNavigationBar(
    selectedTab: HomeTab,
    onTabSelected: (HomeTab) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight)
        ) {
            // Drawn first, so the icon row and the add button paint over the bar.
            BarWithNotch(
                modifier = Modifier.matchParentSize()
            )

            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding)
                    .padding(top = iconRowTop, bottom = iconRowBottom),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both halves get weight 1f, so after the 44dp padding and the 90dp gap they split
                // the remaining width equally, and each tab pair is spaced evenly within its half.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FooterTabButton(HomeTab.Home, stringResource(R.string.footer_home), selectedTab, R.drawable.ic_home, onTabSelected)
                    FooterTabButton(HomeTab.Search, stringResource(R.string.footer_reports), selectedTab, R.drawable.ic_folder, onTabSelected)
                }

                // Keeps the middle of the row free for the add button, which is laid out
                // separately below.
                Spacer(modifier = Modifier.width(fabReserveWidth))

                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FooterTabButton(HomeTab.Notes, stringResource(R.string.footer_readings), selectedTab, R.drawable.ic_notes, onTabSelected)
                    FooterTabButton(HomeTab.Profile, stringResource(R.string.footer_profile), selectedTab, R.drawable.ic_profile_footer, onTabSelected)
                }
            }

            // Declared last so it draws above the bar and tabs. The negative offset lifts it above
            // the Box's top edge, which Box does not clip by default.
            CenterFAB(
                onTabSelected = onTabSelected,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = fabVerticalOffset)
            )
        }

        // Fills the system navigation bar area with the bar colour. On devices without that inset
        // its height is zero.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsBottomHeight(WindowInsets.navigationBars)
                .background(barBackground)
        )
    }
}

@Composable
private fun BoxScope.BarWithNotch(modifier: Modifier = Modifier) {
    // Canvas drawing works in pixels, so the dp radii are converted once per composition with the
    // current density.
    val density = LocalDensity.current
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    val notchRadiusPx = with(density) { notchRadius.toPx() }
    Box(
        modifier = modifier
            .shadow(
                elevation = 16.dp,
                shape = RoundedCornerShape(cornerRadius, cornerRadius, 0.dp, 0.dp),
                ambientColor = barShadowColor,
                spotColor = barShadowColor
            )
            .graphicsLayer {
                // An offscreen layer confines BlendMode.Clear to this layer's own pixels. The
                // notch becomes transparent and shows whatever lies behind the bar, instead of
                // erasing other content.
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .drawWithContent {
                // The content must be drawn before the circle; in the other order the white fill
                // would cover the cleared area again.
                drawContent()
                // Cut the circular notch for the FAB out of the bar's top edge
                drawCircle(
                    color = Color.Black,
                    radius = notchRadiusPx,
                    center = Offset(size.width / 2f, 0f),
                    blendMode = BlendMode.Clear
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Fills the whole Box with the bar colour. The notch is then removed from this fill by the
        // drawWithContent step above.
        Canvas(
            modifier = Modifier.matchParentSize(),
        ) {
            drawRoundRect(
                color = barBackground,
                cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx)
            )
        }
    }
}

@Composable
private fun FooterTabButton(
    tab: HomeTab,
    label: String,
    selectedTab: HomeTab,
    iconRes: Int,
    onTabSelected: (HomeTab) -> Unit
) {
    // The tab is highlighted only when it equals the caller's selectedTab. Both the icon and the
    // label take the same tint.
    val selected = selectedTab == tab
    val tint = if (selected) activeColor else inactiveColor
    // Passing null as indication with this remembered source turns off the ripple, so the tint
    // change is the only tap feedback.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = Modifier
            .width(tabWidth)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onTabSelected(tab) }
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed 44x32dp frame holds the 22dp icon centred. This keeps all labels on one
        // baseline, whatever the drawable's proportions.
        Box(
            modifier = Modifier
                .height(tabIconFrameHeight)
                .width(sideIconSize),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = tint
            )
        }
        // The label is held to one line within the 62dp tab width. A longer string is cut with an
        // ellipsis rather than wrapped.
        Text(
            text = label,
            color = tint,
            fontSize = labelFontSize,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
            lineHeight = 13.sp,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun CenterFAB(
    onTabSelected: (HomeTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // This one flag drives the scale, rotation, elevation and shadow colour, so all of them switch
    // together on press and release.
    var isPressed by remember { mutableStateOf(false) }
    // A spring with 0.6 damping overshoots a little when returning to 1f after release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.9f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 300f),
        label = "fab_scale"
    )
    // Turns the plus sign by 45 degrees over 200ms while the button is held, and back again on
    // release.
    val rotation by animateFloatAsState(
        targetValue = if (isPressed) 45f else 0f,
        animationSpec = tween(200),
        label = "fab_rotation"
    )
    val elevation = if (isPressed) 8.dp else 12.dp
    val shadowColor = if (isPressed) fabShadowPressed else fabShadowDefault
    Box(
        modifier = modifier
            .size(fabSize)
            .shadow(elevation = elevation, shape = CircleShape, spotColor = shadowColor)
            .clip(CircleShape)
            .background(activeColor)
            .scale(scale)
            .pointerInput(Unit) {
                // Sets the pressed look as soon as the finger goes down. tryAwaitRelease returns
                // false when the gesture is cancelled instead of released, so HomeTab.Add is
                // reported only for a completed tap.
                detectTapGestures(
                    onPress = {
                        isPressed = true
                        val released = tryAwaitRelease()
                        isPressed = false
                        if (released) onTabSelected(HomeTab.Add)
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // The icon is always white and takes its accessibility description from the footer_add
        // string.
        Icon(
            painter = painterResource(id = R.drawable.ic_plus),
            contentDescription = stringResource(R.string.footer_add),
            modifier = Modifier
                .size(plusSymbolSize)
                .rotate(rotation),
            tint = Color.White
        )
    }
}
