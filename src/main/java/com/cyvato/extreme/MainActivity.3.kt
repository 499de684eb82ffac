package com.cyvato.extreme

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the activation screen: picks a compact row layout or a scrollable
// column layout from the available height. Members used here but declared
// elsewhere:
// private fun ActivationContent(mec: String, status: String, context: Context, onLogin: () -> Unit, modifier: Modifier, compact: Boolean)
// private fun Logo(size: Dp)
@Composable
private fun BoxWithConstraintsScope.ActivationScreenContent(
    mec: String,
    status: String,
    context: Context,
    onLogin: () -> Unit
) {
    // Short screens (e.g. TV landscape) get the side-by-side layout
    val compact = maxHeight < 520.dp
    // The comparison is strict, so a height of exactly 520dp takes the scrollable column layout.
    if (compact) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(0.72f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Logo(112.dp)
                Text(
                    "ATIVAÇÃO DO APARELHO",
                    color = Color.White,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
            }
            // Weights 0.72 and 1.28 sum to 2.0, so after the 28dp gap the logo column gets 36% of
            // the row width and the content 64%. For example, 860dp of remaining width splits into
            // about 310dp and 550dp.
            ActivationContent(mec, status, context, onLogin, Modifier.weight(1.28f), compact = true)
        }
    } else {
        // Padding is applied after verticalScroll, so it sits inside the scrolled content and
        // scrolls with it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Logo(138.dp)
            Spacer(Modifier.height(8.dp))
            Text(
                "ATIVAÇÃO DO APARELHO",
                color = Color.White,
                fontSize = 25.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(18.dp))
            // widthIn comes before fillMaxWidth so the fill stops at 560dp: wide screens get a
            // 560dp block, and narrower ones use their full width.
            ActivationContent(
                mec,
                status,
                context,
                onLogin,
                Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                compact = false
            )
        }
    }
}
