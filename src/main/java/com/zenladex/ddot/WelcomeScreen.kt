/*
 * Builds the app's welcome screen in Jetpack Compose. WelcomeScreen turns the login/sign-up button
 * press into navigation to the "PhoneLogin" route and hands the layout to WelcomeContent, which
 * takes that action as a plain callback. WelcomeContent lays a scrollable column of title,
 * pictures and tagline over a vertical gradient, and pins a separate button column to the bottom
 * of the same Box so the button stays put while the content above it scrolls. The preview renders
 * WelcomeContent with a no-op callback inside MaterialTheme.
 */
package com.zenladex.ddot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * The four colours are ARGB hex values with a leading ff alpha, so each is fully opaque.
 */
private val GradientTop = Color(0xffeef4ff)
private val GradientBottom = Color(0xfffafcff)
private val ButtonBlue = Color(0xff0a6ba3)
private val TaglineColor = Color(0xff5c687d)

@Composable
fun WelcomeScreen(
    navController: NavHostController,
    prefs: DdotPrefs,
    modifier: Modifier = Modifier,
) {
    // The navigation controller stays here so that WelcomeContent depends only on a callback,
    // which lets the preview render it without a NavHostController.
    WelcomeContent(
        onLoginSignUp = { navController.navigate("PhoneLogin") },
        modifier = modifier,
    )
}

@Composable
fun WelcomeContent(
    onLoginSignUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembering the scroll state keeps the scroll position across recompositions.
    val scrollState = rememberScrollState()

    // Both columns share this Box: the first fills it from the top and the second is aligned to
    // the bottom, so they overlap unless the first column's bottom padding keeps them apart.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(GradientTop, GradientBottom),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 96dp bottom padding equals the bottom column's height, a 56dp button plus a 40dp
        // spacer, so the last scrolled item ends above the button instead of under it.
        Column(
            // Leaves room for the button column pinned to the bottom
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 96.dp)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(60.dp))

            // The padding modifiers are applied in sequence, so the text gets 20dp on each side
            // and a 32dp gap below it.
            Text(
                text = stringResource(R.string.welcome_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 32.dp),
                color = Color.Black,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )

            // Padding comes after size, so the 24dp gap is taken from inside the 291dp height,
            // leaving 267dp for the picture. The clip is applied before that padding, so it uses
            // the full 310 by 291 bounds.
            Image(
                painter = painterResource(R.drawable.ddotfamily),
                contentDescription = stringResource(R.string.cd_family),
                modifier = Modifier
                    .size(width = 310.dp, height = 291.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .padding(bottom = 24.dp),
                contentScale = ContentScale.Fit,
            )

            // Likewise, the 20dp bottom padding leaves 120dp of the 140dp height for the logo,
            // scaled with Fit to keep its aspect ratio.
            Image(
                painter = painterResource(R.drawable.ddot_logo),
                contentDescription = stringResource(R.string.cd_logo),
                modifier = Modifier
                    .size(width = 151.dp, height = 140.dp)
                    .padding(bottom = 20.dp),
                contentScale = ContentScale.Fit,
            )

            Text(
                text = stringResource(R.string.welcome_tagline),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 26.dp)
                    .padding(bottom = 24.dp),
                color = TaglineColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )

        }

        // Alignment.BottomCenter works here because this column is a direct child of the Box.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
        ) {
            OutlinedButton(
                onClick = onLoginSignUp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.White,
                    contentColor = ButtonBlue,
                ),
                border = BorderStroke(width = 0.5.dp, color = ButtonBlue),
            ) {
                // The text style sets the same blue as the button's contentColor, so the label
                // matches the border.
                Text(
                    text = stringResource(R.string.welcome_login_signup),
                    style = androidx.compose.ui.text.TextStyle(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Normal,
                        color = ButtonBlue,
                        textAlign = TextAlign.Center,
                    ),
                )
            }

            // This spacer lifts the button 40dp above the bottom edge and counts toward the 96dp
            // reserved above.
            Spacer(Modifier.height(40.dp))
        }

    }
}

@Preview(showBackground = true)
@Composable
fun WelcomeContentPreview() {
    // MaterialTheme supplies default theme values, so the preview can render without the app's own
    // theme.
    MaterialTheme {
        WelcomeContent(
            onLoginSignUp = {},
        )
    }
}
