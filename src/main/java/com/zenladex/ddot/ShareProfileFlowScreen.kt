/*
 * Renders a static explainer screen about sharing the care profile, with a top bar, a decorative
 * hero card, a vertical list of steps joined by dashed connectors, and a pinned invite button.
 * ShareProfileFlowScreen maps the back and invite actions onto the navigation controller.
 * ShareProfileHowItWorksContent takes plain callbacks, so the caller decides what those actions
 * do. The content builds ShareProfileStepUi values from string resources and passes each to
 * ShareProfileStepRow, along with a flag saying whether another step follows. The only remembered
 * state is the scroll position of the body.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * Explains how sharing the care profile works; the call to action opens the contacts page.
 */
@Composable
fun ShareProfileFlowScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // Back pops the current back-stack entry. Invite navigates to the "ContactsPage" route, which
    // has to match a destination registered on the controller's graph.
    ShareProfileHowItWorksContent(
        onBack = { navController.popBackStack() },
        onInviteCarePartners = { navController.navigate("ContactsPage") },
        modifier = modifier
    )
}

/**
 * Colors shared by every composable below: the page background, a brand blue for the button, step
 * circles and connectors, and the title and subtitle text colors.
 */
private val ShareProfileBg = Color(0xFFF2F5FA)
private val ShareProfileBrand = Color(0xFF0A6BA3)
private val ShareProfileTitle = Color(0xFF1A1F29)
private val ShareProfileSubtitle = Color(0xFF737A8A)

/**
 * Stateless screen body that works only through its two callbacks, with no navigation controller,
 * so it can render in any host that supplies them.
 */
@Composable
fun ShareProfileHowItWorksContent(
    onBack: () -> Unit,
    onInviteCarePartners: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The list is built inside the composable because stringResource can only be called during
    // composition. List order is display order, and appending an entry automatically gives the
    // previous last step a connector.
    val steps = listOf(
        ShareProfileStepUi(
            Icons.AutoMirrored.Filled.Send,
            stringResource(R.string.share_flow_step1_title),
            stringResource(R.string.share_flow_step1_body)
        ),
        ShareProfileStepUi(
            Icons.Default.PhoneAndroid,
            stringResource(R.string.share_flow_step2_title),
            stringResource(R.string.share_flow_step2_body)
        ),
        ShareProfileStepUi(
            Icons.Default.BarChart,
            stringResource(R.string.share_flow_step3_title),
            stringResource(R.string.share_flow_step3_body)
        )
    )
    // The invite button lives in bottomBar so it stays fixed while the body scrolls. Scaffold
    // reports the bar heights through innerPadding, which the body applies before scrolling.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DetailScreenTopAppBar(
                title = stringResource(R.string.share_flow_title),
                onBack = onBack
            )
        },
        bottomBar = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(ShareProfileBg)
                    .shadow(
                        elevation = 12.dp,
                        spotColor = Color.Black.copy(alpha = 0.06f)
                    )
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 20.dp)
            ) {
                // The 28dp corner radius is more than half of the 54dp height (28 × 2 = 56), so
                // the corners clamp and the button becomes a full pill shape.
                Button(
                    onClick = onInviteCarePartners,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ShareProfileBrand)
                ) {
                    Text(
                        stringResource(R.string.share_flow_button_invite),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp
                    )
                }
            }
        },
        containerColor = ShareProfileBg
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            // The 20dp horizontal inset matches the steps column and the bottom bar, so all three
            // share the same left and right edges.
            ShareProfileHeroCard(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            )

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 28.dp)
            ) {
                // showConnector is true only while index < lastIndex. With three steps, indices 0
                // and 1 draw a dashed line and index 2 does not. An empty list draws nothing.
                steps.forEachIndexed { index, step ->
                    val showConnector = index < steps.lastIndex
                    ShareProfileStepRow(step, showConnector)
                }
            }
        }
    }
}

@Composable
private fun ShareProfileHeroCard(modifier: Modifier = Modifier) {
    // The card has a fixed 190dp height. The inner Box clips to the same 20dp radius, so badges
    // placed near the edges cannot paint outside the rounded corners.
    Card(
        modifier = modifier.height(190.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(20.dp))
        ) {
            // The 56dp side padding keeps the centered caption clear of the bottom-corner badges,
            // which reach 11dp + 44dp = 55dp in from each side.
            Column(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 56.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.Groups,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = ShareProfileBrand.copy(alpha = 0.88f)
                )
                Text(
                    text = stringResource(R.string.share_flow_hero_caption),
                    color = ShareProfileSubtitle,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp
                )
            }
            // The top badge is nudged 7dp below the top edge with offset. The two bottom badges
            // use padding instead: 11dp from their side and 6dp from the bottom.
            ShareProfileFloatingBadge(
                Icons.Filled.LocalHospital,
                tint = Color(0xFF2E7D32),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 7.dp)
            )
            ShareProfileFloatingBadge(
                Icons.AutoMirrored.Filled.Send,
                tint = Color(0xFFF57C00),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 11.dp, bottom = 6.dp)
            )
            ShareProfileFloatingBadge(
                Icons.Filled.Person,
                tint = ShareProfileBrand,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 11.dp, bottom = 6.dp)
            )
        }
    }
}

@Composable
private fun ShareProfileFloatingBadge(
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier
) {
    // Each badge is a 44dp circle filled with the tint at 14% alpha, with an 18dp icon in the full
    // tint. The null contentDescription keeps accessibility services from announcing it.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint
        )
    }
}

@Composable
private fun ShareProfileStepRow(step: ShareProfileStepUi, showConnector: Boolean) {
    // A fixed 44dp left column holds the circle and optional connector. The text column takes the
    // remaining width after the 16dp spacing.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.width(44.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(ShareProfileBrand),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = step.icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
            }
            // Height 56dp minus 4dp of padding top and bottom leaves a 48dp tall, 2dp wide drawing
            // area for the dashed line.
            if (showConnector) {
                // Dashed vertical line linking this step to the next one
                Canvas(
                    modifier = Modifier
                        .width(2.dp)
                        .height(56.dp)
                        .padding(vertical = 4.dp)
                ) {
                    // The line runs down the horizontal center of the 2dp area. strokeWidth
                    // converts 2dp to pixels, but the 8f and 10f dash intervals are raw pixels, so
                    // the dash pattern looks denser on high-density screens.
                    drawLine(
                        color = ShareProfileBrand.copy(alpha = 0.55f),
                        start = Offset(size.width / 2f, 0f),
                        end = Offset(size.width / 2f, size.height),
                        strokeWidth = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 10f))
                    )
                }
            }
        }

        // Connected steps get 28dp of bottom padding so the next circle sits below this text
        // block. The last step gets none and relies on the outer column's 28dp vertical padding.
        // weight(1f) makes long bodies wrap within the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = if (showConnector) 28.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = step.title,
                color = ShareProfileTitle,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp
            )
            // The body text uses the same grey as the hero caption, keeping secondary text
            // consistent across the screen.
            Text(
                text = step.subtitle,
                color = ShareProfileSubtitle,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp
            )
        }
    }
}
