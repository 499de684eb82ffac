package com.cyvato.extreme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Green = Color(0xFFE12B3C)
private val GreenDark = Color(0xFF9E1F2D)
private val Background = Color(0xFF070908)

@Composable
private fun StatusScreen(title: String, message: String, loading: Boolean) {
    StatusBackdrop {
        Logo(100.dp)
        Spacer(Modifier.height(14.dp))
        Text(
            title,
            color = Color.White,
            fontSize = 25.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(18.dp))
        // Without the indicator both spacers still apply, leaving a 34dp gap between title and
        // message.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = Green
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            message,
            color = Color(0xFFD9D9DD),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun StatusBackdrop(content: @Composable ColumnScope.() -> Unit) {
    // safeDrawingPadding comes after background, so the gradient runs behind the system bars while
    // the card stays clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF301019), Background, Color(0xFF160C12))
                )
            )
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center
    ) {
        // The first padding sits outside the background and leaves a 24dp margin around the card.
        // The second sits inside it and insets the content. widthIn then fillMaxWidth lets the
        // card fill narrow screens but stop at 540dp. verticalScroll lets tall content scroll on
        // short screens.
        Column(
            modifier = Modifier
                .widthIn(max = 540.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .background(Color(0xB315151A), RoundedCornerShape(24.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
    }
}

/**
 * The primary flag selects the GreenDark fill; other buttons get a muted fill.
 */
@Composable
private fun OfflineAction(
    label: String,
    primary: Boolean,
    requester: FocusRequester? = null,
    action: () -> Unit
) {
    // Tracks focus so the border can show which button is selected: 3dp white when focused, 1dp
    // otherwise.
    var focused by remember { mutableStateOf(false) }
    // Width is capped at 340dp. The minimum height of 48dp keeps the button large enough to tap.
    Button(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            // Attach the focus requester only when one is given.
            .let { modifier -> requester?.let { modifier.focusRequester(it) } ?: modifier }
            .onFocusChanged { focused = it.isFocused },
        onClick = action,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) GreenDark else Color(0xFF241B20),
            contentColor = Color.White
        ),
        border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0xFF70404A))
    ) { Text(label, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}
