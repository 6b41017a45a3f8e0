/*
 * Builds the cards for an add-device flow with Jetpack Compose. The cards offer a choice of
 * install method, a UDI QR scan prompt drawn over a product-box picture, and a serial number and
 * factory code form. None of them holds state: every click and text edit goes to a caller's
 * callback, and the serial form shows only the values it is given. The install and scan cards
 * share one private full-width blue button, and the colours declared at the top keep all the cards
 * consistent.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared private, so only code in this file can use it.
 */
private val DeviceBg = Color(0xFFF2F5FA)
/**
 * Used for the install header's plus icon, every shared primary button and the serial form's
 * Activate button.
 */
private val DeviceBlue = Color(0xFF0A6BA3)
/**
 * Internal rather than private, so other code in the same module can reuse this green alongside
 * the scan card's markers.
 */
internal val DeviceGreen = Color(0xFF47A067)

/**
 * Draws a white rounded card with an 8dp shadow and an empty content block, so its size and
 * position depend on the modifier the caller passes.
 */
@Composable
fun ProductBoxCardUi(
    modifier: Modifier = Modifier,
) = Card(
    modifier = modifier,
    shape = RoundedCornerShape(20.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
) {}

/**
 * Always shows two buttons, and shows a third only when a Bluetooth handler is supplied; the
 * default, null, hides that button.
 */
@Composable
fun InstallOptionsCardUi(
    onScanQr: () -> Unit,
    onEnterSn: () -> Unit,
    onConnectBluetooth: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) = Card(
    modifier = modifier,
    shape = RoundedCornerShape(22.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 56dp white tile holding an 18dp blue plus icon, used as the header badge beside
            // the title.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(Color.White, RoundedCornerShape(11.dp))
                    .clickable { },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Transparent, RoundedCornerShape(11.dp)),
                )
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = DeviceBlue,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text("How do you want to install?", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("Choose an option", color = Color.Black.copy(alpha = 0.75f), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        DevicePrimaryButton(text = "Scan QR", onClick = onScanQr)
        Spacer(modifier = Modifier.height(14.dp))
        DevicePrimaryButton(text = "Enter SN Number", onClick = onEnterSn)
        // The 14dp spacer sits inside this check, so no extra gap is left at the bottom of the
        // card when the Bluetooth button is absent.
        if (onConnectBluetooth != null) {
            Spacer(modifier = Modifier.height(14.dp))
            DevicePrimaryButton(
                text = "Connect via Bluetooth",
                onClick = onConnectBluetooth,
                icon = { Icon(Icons.Default.Add, contentDescription = null, tint = Color.White) },
            )
        }
    }
}

/**
 * Both the install and scan cards use this button: it fills the width at 56dp tall in DeviceBlue
 * with bold white text, and it can put an optional icon before the label.
 */
@Composable
private fun DevicePrimaryButton(
    text: String,
    onClick: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
) = Button(
    onClick = onClick,
    modifier = Modifier
        .fillMaxWidth()
        .height(56.dp),
    shape = RoundedCornerShape(15.dp),
    colors = ButtonDefaults.buttonColors(containerColor = DeviceBlue),
) {
    icon?.invoke()
    // Adds the 8dp gap only when an icon was drawn, so a text-only button has no leading space
    // before its label.
    if (icon != null) Spacer(modifier = Modifier.width(8.dp))
    Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/**
 * Centres the product-box picture in a 320dp area and overlays a green bracket square where the
 * code should be, with an arrow above it. It ends with the same Scan QR button as the install
 * card.
 */
@Composable
fun ScanUdiCardUi(onScan: () -> Unit, modifier: Modifier = Modifier) = Card(
    modifier = modifier,
    shape = RoundedCornerShape(20.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            "Please scan the correct UDI QR code\nas shown below",
            color = Color.Black,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Box(modifier = Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(R.drawable.ddot_product_box),
                contentDescription = null,
                modifier = Modifier.size(282.dp, 288.dp),
                contentScale = ContentScale.Fit,
            )
            // The 84dp square starts centred on the picture, then moves 18dp right and 10dp up, so
            // its top edge lands 52dp above the area's centre (42dp half-height plus 10dp).
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .offset(18.dp, (-10).dp)
                    .background(Color.Transparent, RoundedCornerShape(2.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Corner brackets marking where the UDI code sits on the box
                Canvas(modifier = Modifier.matchParentSize()) {
                    val stroke = 2.dp.toPx()
                    // Each bracket starts 16dp in from both edges and runs 14dp along each side.
                    // On the 84dp square, the top-left bracket spans 16 to 30dp and the top-right
                    // bracket spans 68 back to 54dp, leaving 24dp clear between them.
                    val gap = 16.dp.toPx()
                    val len = 14.dp.toPx()
                    val c = DeviceGreen
                    // Lines are drawn in pairs from the same inset corner point, one horizontal
                    // and one vertical, to form an L. The pairs go top-left, top-right,
                    // bottom-left, then bottom-right, with the right and bottom ones measured back
                    // from size.width and size.height.
                    drawLine(c, Offset(gap, gap), Offset(gap + len, gap), stroke)
                    drawLine(c, Offset(gap, gap), Offset(gap, gap + len), stroke)
                    drawLine(c, Offset(size.width - gap, gap), Offset(size.width - gap - len, gap), stroke)
                    drawLine(c, Offset(size.width - gap, gap), Offset(size.width - gap, gap + len), stroke)
                    drawLine(c, Offset(gap, size.height - gap), Offset(gap + len, size.height - gap), stroke)
                    drawLine(c, Offset(gap, size.height - gap), Offset(gap, size.height - gap - len), stroke)
                    drawLine(c, Offset(size.width - gap, size.height - gap), Offset(size.width - gap - len, size.height - gap), stroke)
                    drawLine(c, Offset(size.width - gap, size.height - gap), Offset(size.width - gap, size.height - gap - len), stroke)
                }
            }
            // Arrow pointing down to the marked code
            Column(modifier = Modifier.offset(18.dp, (-95).dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The column is 96dp tall, a 70dp shaft plus a 26dp head. Centred and then lifted
                // 95dp, its bottom sits 47dp above the area's centre, about 5dp inside the bracket
                // square's top edge, and it shares the square's 18dp shift right.
                Canvas(modifier = Modifier.width(6.dp).height(70.dp)) {
                    // The stroke is as wide as the 6dp canvas and runs down its vertical centre
                    // line from top to bottom, with round caps on both ends.
                    drawLine(DeviceGreen, Offset(size.width / 2, 0f), Offset(size.width / 2, size.height), 6.dp.toPx(), cap = StrokeCap.Round)
                }
                // The drop-down icon under the shaft forms the arrow head, sharing DeviceGreen and
                // the column's horizontal centring.
                Icon(Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(26.dp), tint = DeviceGreen)
            }
        }
        // Reuses the shared button, so this card's Scan QR button looks the same as the one on the
        // install card.
        DevicePrimaryButton(text = "Scan QR", onClick = onScan)
    }
}

/**
 * Holds no text of its own: the caller owns serialNumber and factoryCode, and a field only changes
 * when the caller passes back the new value from its change callback. Whether the button can be
 * pressed is decided entirely by the caller through enabled.
 */
@Composable
fun SerialEntryCardUi(
    serialNumber: String,
    onValueChange: (String) -> Unit,
    factoryCode: String,
    onFactoryCodeChange: (String) -> Unit,
    onActivate: () -> Unit,
    enabled: Boolean,
    buttonLabel: String = "Activate",
    modifier: Modifier = Modifier,
) = Card(
    modifier = modifier,
    shape = RoundedCornerShape(20.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("Serial Number", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Every edit, including the empty string left after clearing the field, goes straight to
        // onValueChange with no trimming or filtering here.
        OutlinedTextField(
            value = serialNumber,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            placeholder = { Text("Serial number") },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFFE5E8EF),
                unfocusedBorderColor = Color(0xFFE5E8EF),
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
            ),
        )
        // The label asks for four digits, but the field below passes any text to
        // onFactoryCodeChange, so any length or digit rule has to come from the caller.
        Text(
            text = "Factory code (4 digits)",
            modifier = Modifier.padding(top = 16.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        OutlinedTextField(
            value = factoryCode,
            onValueChange = { onFactoryCodeChange(it) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            placeholder = { Text("Factory code") },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFFE5E8EF),
                unfocusedBorderColor = Color(0xFFE5E8EF),
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
            ),
        )
        // When disabled, the button keeps the blue at 45% opacity. buttonLabel lets callers show
        // wording other than the default "Activate".
        Button(
            onClick = onActivate,
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp).height(54.dp),
            enabled = enabled,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DeviceBlue, disabledContainerColor = DeviceBlue.copy(alpha = 0.45f)),
        ) { Text(buttonLabel) }
    }
}
