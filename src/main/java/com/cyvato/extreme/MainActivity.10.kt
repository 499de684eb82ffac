package com.cyvato.extreme

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// DeviceMacCard shows the device's MAC address in a card with a focusable copy-to-clipboard button.

private val GreenDark = Color(0xFF9E1F2D)
private val Muted = Color(0xFF9BA49F)

@Composable
fun DeviceMacCard() {
    val context = LocalContext.current
    // remember keeps the deviceMec result for as long as this card stays in the composition, so it
    // runs once rather than on every recomposition, and the text shown is the same value that gets
    // copied.
    val mac = remember { deviceMec(context) }
    // Starts false, so no ring is drawn until onFocusChanged reports focus; each focus change
    // recomposes the button with or without the border.
    var focused by remember { mutableStateOf(false) }

    // widthIn comes before fillMaxWidth, so the card fills the available width but stops at 520dp.
    // Background comes before padding, so the 14dp inset sits inside the rounded fill.
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .background(Color(0xFF20191D), RoundedCornerShape(14.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MAC DO APARELHO", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(
            mac,
            color = Color.White,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Botao focavel para copiar o MAC.
        Button(
            onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("MAC do aparelho", mac))
                Toast.makeText(context, "MAC copiado", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .onFocusChanged { focused = it.isFocused },
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = GreenDark,
                contentColor = Color.White,
            ),
            // Anel branco visivel quando o botao recebe o foco.
            border = if (focused) BorderStroke(3.dp, Color.White) else null,
        ) {
            Text("Copiar MAC", fontWeight = FontWeight.SemiBold)
        }
    }
}
