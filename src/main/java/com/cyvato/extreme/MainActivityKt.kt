package com.cyvato.extreme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Muted = Color(0xFF9BA49F)

@Composable
private fun LoginScreen(mec: String, onBack: () -> Unit, onLogin: (String, String, String, (Boolean, String) -> Unit) -> Unit) {
    // These values live only while the screen stays in composition and reset to empty or false
    // when it leaves.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    // Callback handed to onLogin so it can report progress and result messages
    val done: (Boolean, String) -> Unit = remember { { busy: Boolean, t: String -> loading = busy; msg = t } }

    Centered {
        Logo(105.dp)
        Text("ADICIONAR PERFIL", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(14.dp))

        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth(),
            Arrangement.Top,
            Alignment.Start,
        ) {
            AppField(user, { user = it }, "Usuário")
            Spacer(Modifier.height(8.dp))
            AppField(pass, { pass = it }, "Senha", password = true)

            if (msg.isNotBlank()) {
                Spacer(Modifier.height(9.dp))
                // Messages sent with busy = true show as white progress text. Those sent with busy
                // = false use the light red tone.
                Text(msg, Modifier.fillMaxWidth(), if (loading) Color.White else Color(0xFFFFA0A8), textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(14.dp))
            // Disabled while busy or while either field is blank, so a second login cannot start
            // mid-request. Only the user name is trimmed.
            FocusButton(if (loading) "AGUARDE..." else "LOGAR", { onLogin("", user.trim(), pass, done) }, !loading && user.isNotBlank() && pass.isNotBlank())
            TextButton(onBack, Modifier.fillMaxWidth()) { Text("INÍCIO", color = Muted, fontSize = 12.sp) }
        }

        Text("MEC: $mec", color = Muted, fontSize = 12.sp)
    }
}

@Composable
private fun StatusScreen(title: String, message: String, loading: Boolean) {
    StatusBackdrop {
        Centered {
            Logo(105.dp)
            Text(title, fontSize = 23.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(14.dp))
            Column(Modifier.widthIn(max = 500.dp).fillMaxWidth(), Arrangement.Top, Alignment.CenterHorizontally) {
                if (loading) CircularProgressIndicator()
                // The gap stays even when no indicator is drawn.
                Spacer(Modifier.height(10.dp))
                Text(message, textAlign = TextAlign.Center)
            }
        }
    }
}
