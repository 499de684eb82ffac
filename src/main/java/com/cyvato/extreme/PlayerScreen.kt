package com.cyvato.extreme

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** Plays a link or a local file full screen in the platform's VideoView; back closes it. */
@Composable
internal fun PlayerScreen(source: String, title: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    contentDescription = title
                    setMediaController(MediaController(context).also { it.setAnchorView(this) })
                    setVideoURI(Uri.parse(source))
                    start()
                }
            },
            modifier = Modifier.fillMaxSize().align(Alignment.Center),
            onRelease = { it.stopPlayback() },
        )
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(12.dp)) {
            Text("VOLTAR", color = Color.White)
        }
    }
}

@Composable
internal fun OfflinePlayerScreen(task: DownloadTask, onBack: () -> Unit) {
    PlayerScreen(Uri.fromFile(java.io.File(task.filePath)).toString(), task.title, onBack)
}
