package com.cyvato.extreme

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Green = Color(0xFFE12B3C)
private val Panel = Color(0xFF151917)
private val Muted = Color(0xFF9BA49F)

// Activation panel: shows the MEC code with a copy-to-clipboard button, the status line and the login button.
@Composable
private fun ActivationContent(
    mec: String,
    status: String,
    context: Context,
    onLogin: () -> Unit,
    modifier: Modifier,
    compact: Boolean,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The inner panel fills the width the caller's modifier gives the outer column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Panel)
                .padding(if (compact) 14.dp else 21.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("SEU MEC", color = Muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                mec,
                color = Color.White,
                fontSize = if (compact) 22.sp else 27.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(if (compact) 6.dp else 10.dp))
            // Keyed on context and mec, so the click lambda is rebuilt only when one of them
            // changes and the copy always uses the MEC now on screen.
            val copyMec = remember(context, mec) {
                {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    // Copies mec unchanged as plain text; "MEC" is only the clip's label.
                    clipboard.setPrimaryClip(ClipData.newPlainText("MEC", mec))
                    // Ends in Unit so the lambda's type is () -> Unit, the type onClick expects.
                    Unit
                }
            }
            OutlinedButton(
                onClick = copyMec,
                border = BorderStroke(1.dp, Green),
            ) {
                Text(
                    "COPIAR CÓDIGO",
                    color = Green,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
        Text(
            status,
            color = Green,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
        FocusButton(
            "ACESSAR COM USUÁRIO E SENHA",
            onClick = onLogin,
        )
    }
}

@Composable
private fun Logo(size: Dp) {
    // ContentScale.Fit keeps the logo's aspect ratio inside the size-by-size box.
    Image(
        painter = painterResource(id = R.drawable.logo_red),
        contentDescription = "Logo",
        modifier = Modifier
            .size(size),
        contentScale = ContentScale.Fit,
    )
}
