package com.cyvato.extreme

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.AtomicFile
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.security.MessageDigest

internal val Green = Color(0xFFE12B3C)
private val Muted = Color(0xFF9BA49F)

@Composable
private fun AppField(
    value: String,
    change: (String) -> Unit,
    label: String,
    password: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Green,
            focusedLabelColor = Green,
        ),
    )
}

private fun hasInternet(context: Context): Boolean = NetworkState.online(context)

@Synchronized
fun deviceMec(context: Context): String {
    // Called @Synchronized so concurrent callers cannot interleave the read, derive and write
    // steps on this file.
    val stored = File(context.noBackupFilesDir, "device_mac_v1")
    // A missing, unreadable or malformed file falls through to derivation; only six uppercase hex
    // pairs joined by colons are reused.
    runCatching { stored.readText().trim() }.getOrNull()
        ?.takeIf { it.matches(Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")) }
        ?.let { return it }

    // Derive a MAC-like identifier from ANDROID_ID, or from the device model
    // when ANDROID_ID is blank.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    val seed = androidId.ifBlank { Build.MANUFACTURER + "-" + Build.MODEL }
    // The first 6 digest bytes become two uppercase hex digits each, negative bytes included, so
    // bytes 0x1A,0x2B,0x3C,0x4D,0x5E,0x6F give "1A:2B:3C:4D:5E:6F", which matches the stored-value
    // pattern.
    val mac = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        .take(6).joinToString(":") { "%02X".format(it) }

    // Only persist the value when it comes from ANDROID_ID; the model
    // fallback stays temporary.
    if (androidId.isNotBlank()) {
        // A write failure is swallowed; the value is still returned, and a later call derives it
        // again from the same ANDROID_ID.
        runCatching {
            val atomic = AtomicFile(stored)
            val out = atomic.startWrite()
            try {
                out.write(mac.toByteArray())
                atomic.finishWrite(out)
            } catch (error: Exception) {
                // Discards the partial write so any earlier file stays intact; the rethrow only
                // ends the runCatching block.
                atomic.failWrite(out)
                throw error
            }
        }
    }
    return mac
}

@Composable
private fun OfflineScreen(onDownloads: () -> Unit, onRetry: () -> Unit) {
    val context = LocalContext.current
    // Back on this screen closes the activity instead of navigating elsewhere.
    BackHandler { (context as? Activity)?.finish() }
    StatusBackdrop {
        Logo(100.dp)
        Spacer(Modifier.height(12.dp))
        Text(
            "SEM INTERNET",
            color = Color.White,
            fontSize = 25.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Text(
            "Seus conteúdos baixados estão disponíveis para assistir.",
            modifier = Modifier.padding(vertical = 16.dp),
            color = Muted,
            textAlign = TextAlign.Center,
        )
        val primary = remember { FocusRequester() }
        // Gives the downloads action initial focus so remote or key navigation starts there.
        LaunchedEffect(Unit) { primary.requestFocus() }
        OfflineAction("ABRIR DOWNLOADS", primary = true, requester = primary, action = onDownloads)
        Spacer(Modifier.height(8.dp))
        OfflineAction("TENTAR CONECTAR", primary = false, requester = null, action = onRetry)
    }
}
