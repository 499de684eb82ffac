package com.cyvato.extreme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Panel = Color(0xFF151917)

// One download entry: a long press deletes a completed download, a click opens its series.
@Composable
fun DownloadRow(
    task: DownloadTask,
    onDelete: () -> Unit = {},
    onSeriesClick: (() -> Unit)? = null
) {
    val status = when (task.status) {
        DownloadStatus.QUEUED -> "Na fila"
        // While downloading, a non-blank error field is shown in place of the default text, so
        // that field doubles as a progress or retry message.
        DownloadStatus.DOWNLOADING -> task.error.ifBlank { "Baixando…" }
        DownloadStatus.PAUSED -> "Pausado"
        DownloadStatus.COMPLETED -> "Concluído"
        // A blank error leaves just the prefix.
        DownloadStatus.FAILED -> "Falhou: ${task.error}"
    }
    // Focus only thickens the border and turns it white.
    var focused by remember { mutableStateOf(false) }
    // Long press exists only for completed tasks. A null onSeriesClick still leaves the row
    // clickable and focusable, with clicks doing nothing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .combinedClickable(
                onLongClickLabel = "Excluir download",
                onLongClick = if (task.status == DownloadStatus.COMPLETED) onDelete else null,
                onClick = remember(onSeriesClick) {
                    { onSeriesClick?.invoke() }
                },
            ),
        shape = RoundedCornerShape(14.dp),
        color = Panel,
        border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0xFF343836)),
    ) {
        DownloadRowContent(task, status)
    }
}
