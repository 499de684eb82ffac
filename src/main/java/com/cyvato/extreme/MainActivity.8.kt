package com.cyvato.extreme

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver means this must be called inside a Column, such as the one in Centered.
 */
@Composable
private fun ColumnScope.ErrorScreenContent(
    message: String,
    onRetry: () -> Unit,
    onDownloads: () -> Unit
) {
    Logo(size = 110.dp)
    DeviceMacCard()
    Spacer(Modifier.height(14.dp))
    Text(
        message,
        color = Color(0xFFFFB2B8),
        fontSize = 19.sp,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(20.dp))
    FocusButton("TENTAR NOVAMENTE", onRetry)
    Spacer(Modifier.height(8.dp))
    // This has no custom border, so unlike FocusButton it shows no white outline when focused.
    OutlinedButton(
        onClick = onDownloads,
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
    ) { Text("BAIXAR VPN PARA IB PRO READER") }
}

@Composable
private fun Centered(content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Background),
        contentAlignment = Alignment.TopStart
    ) {
        // Vertical centering comes from align(Alignment.Center) in the Box; verticalScroll lets
        // content taller than the screen still be reached.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 700.dp)
                .fillMaxWidth()
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            content()
        }
    }
}

@Composable
private fun FocusButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Focus state is kept per button instance and only drives the border, so each button shows its
    // own outline.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .height(54.dp)
            .onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        shape = RoundedCornerShape(13.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = GreenDark,
            contentColor = Color.White,
            disabledContainerColor = Color(0xFF3A171C)
        ),
        // White outline marks the focused button (e.g. for D-pad navigation)
        border = if (focused) BorderStroke(3.dp, Color.White) else null
    ) {
        Text(text, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    }
}

private val GreenDark = Color(0xFF9E1F2D)
private val Background = Color(0xFF070908)
