package com.cyvato.extreme

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

internal val Green = Color(0xFFE12B3C)
private val Muted = Color(0xFF9BA49F)

/**
 * Offers both a retry and a way into downloads, which can still be browsed without a connection.
 */
@Composable private fun ErrorScreen(message: String, onRetry: () -> Unit, onDownloads: () -> Unit) =
    Centered {
        Text("No se pudo conectar", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(
            message,
            color = Color(0xFFEAB308),
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Asegúrate de que tu dispositivo tiene conexión a internet.",
            color = Muted,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.height(24.dp))
        Row {
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Green, contentColor = Color.Black),
            ) { Text("Reintentar") }
            Spacer(Modifier.width(12.dp))
            OutlinedButton(onClick = onDownloads) {
                Text("Mis descargas", color = Color.White)
            }
        }
    }

@Composable
private fun DownloadRow(task: DownloadTask, status: String) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = task.poster, contentDescription = task.title,
            modifier = Modifier.size(86.dp, 112.dp).clip(RoundedCornerShape(9.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                task.title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                status,
                color = if (task.status == DownloadStatus.FAILED) Color(0xFFFFA0A8) else Muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(7.dp))
            LinearProgressIndicator(
                progress = { task.progress },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = Green,
                trackColor = Color(0xFF414341),
            )
            // The speed check keeps the division below from dividing by zero; the line shows only
            // while a download is active.
            if (task.speed > 0 && task.status == DownloadStatus.DOWNLOADING) {
                // Remaining seconds, or zero once downloaded reaches or passes total. Example:
                // total 300,000,000, downloaded 100,000,000, speed 2,000,000 gives 100, shown as
                // "2.0 MB/s • ~1 min 40 s".
                val remaining = if (task.total > task.downloaded)
                    (task.total - task.downloaded) / task.speed else 0L
                val speed = "%.1f MB/s".format(task.speed / 1_000_000.0)
                // A total of zero or less means the size is unknown, so only the speed is shown,
                // without a time estimate.
                val eta = if (task.total > 0) " • ~${remaining / 60} min ${remaining % 60} s" else ""
                Text("$speed$eta", color = Muted, fontSize = 12.sp)
            }
            // Progress is truncated, not rounded: 0.456 shows "45%". With no known total, a
            // placeholder replaces a misleading 0%.
            val pct = if (task.total > 0) "${(task.progress * 100).toInt()}%" else "Preparando…"
            Text(pct, color = Green, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
        }
        Spacer(Modifier.width(8.dp))
        // Exhaustive over DownloadStatus, so adding a status forces a choice of action here;
        // completed rows get no button.
        when (task.status) {
            DownloadStatus.QUEUED, DownloadStatus.PAUSED ->
                IconButton(onClick = { DownloadStore.resume(task.id) }) { Icon(Icons.Filled.PlayArrow, "Reanudar") }
            DownloadStatus.DOWNLOADING ->
                IconButton(onClick = { DownloadStore.pause(task.id) }) { Icon(Icons.Filled.Pause, "Pausar") }
            DownloadStatus.FAILED ->
                IconButton(onClick = { DownloadStore.retry(task.id) }) { Icon(Icons.Filled.Refresh, "Reintentar") }
            DownloadStatus.COMPLETED -> {}
        }
    }
}
