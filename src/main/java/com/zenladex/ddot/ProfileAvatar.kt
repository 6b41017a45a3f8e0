/*
 * Draws a circular profile avatar that shows an image when a model is given and shows text derived
 * from the full name otherwise. AppProfileAvatar sets up the circle and chooses the path, while
 * ProfileAvatarInitials draws the text and is reused for the no-image, loading and error states,
 * so the circle is not left empty while an image loads or after it fails.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage

@Composable
fun AppProfileAvatar(
    imageModel: Any?,
    fullName: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color(0xFFE3ECFF),
    textColor: Color = Color(0xFF0A6BA3),
    fontSize: TextUnit = 20.sp
) {
    // sizeIn only sets a 48 dp minimum, so a caller's modifier can make the avatar larger.
    // Clipping to CircleShape also cuts the cropped image drawn inside into a circle.
    Box(
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .clip(CircleShape)
            .background(backgroundColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // A null model skips loading and shows the text at once. Any non-null value goes to the
        // async path, where a failed load ends in the error slot.
        if (imageModel == null) {
            ProfileAvatarInitials(fullName = fullName, textColor = textColor, fontSize = fontSize)
        } else {
            // Each load state composes its own content here. The success slot draws the painter
            // from its scope with Crop, so the image fills the circle without stretching.
            SubcomposeAsyncImage(
                model = imageModel,
                contentDescription = contentDescription,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                loading = {
                    ProfileAvatarInitials(fullName = fullName, textColor = textColor, fontSize = fontSize)
                },
                success = {
                    Image(
                        painter = painter,
                        contentDescription = contentDescription,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                },
                error = {
                    ProfileAvatarInitials(fullName = fullName, textColor = textColor, fontSize = fontSize)
                }
            )
        }
    }
}

@Composable
private fun ProfileAvatarInitials(
    fullName: String,
    textColor: Color,
    fontSize: TextUnit
) {
    // The inner Box fills the avatar so the text stays centred in the circle at any size.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = fullName.toHeaderInitials(),
            color = textColor,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}
