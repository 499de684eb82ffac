package com.cyvato.extreme

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Muted = Color(0xFF9BA49F)

// Shows the device MAC with a button that copies it to the clipboard.
@Composable
fun ServerMacFooter(buttonModifier: Modifier = Modifier) {
    val context = LocalContext.current
    // deviceMec runs only on first composition here; recomposition reuses the cached value, so the
    // copied text always matches the shown one.
    val mac = remember { deviceMec(context) }
    // Drives both the white border and the label color, giving the button a visible focus cue
    // besides its default styling.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f makes the label take the leftover width, so the button stays at the row's end.
        Text("MAC: $mac", modifier = Modifier.weight(1f), color = Muted, fontSize = 13.sp)
        // Height is at least 48dp however small buttonModifier makes it.
        TextButton(
            onClick = {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(ClipData.newPlainText("MAC do aparelho", mac))
                Toast.makeText(context, "MAC copiado", Toast.LENGTH_SHORT).show()
            },
            modifier =
                buttonModifier
                    .heightIn(min = 48.dp)
                    .onFocusChanged { focused = it.isFocused },
            shape = RoundedCornerShape(8.dp),
            border = if (focused) BorderStroke(2.dp, Color.White) else null,
        ) {
            Text("COPIAR", color = if (focused) Color.White else Muted, fontSize = 12.sp)
        }
    }
}
