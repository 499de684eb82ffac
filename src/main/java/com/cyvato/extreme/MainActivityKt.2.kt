package com.cyvato.extreme

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.delay

private val Background = Color(0xFF070908)
private val Muted = Color(0xFF9BA49F)

// Lists movie and series downloads, polls connectivity and opens completed files in the offline player.
@Composable
private fun DownloadsScreen(message: String, onRetry: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // This runs once each time the screen enters composition.
    LaunchedEffect(Unit) { DownloadStore.initialize(context) }
    // The first value is read at once so the offline banner is right on the first frame. The loop
    // then refreshes it every 1500 ms and stops when the screen leaves composition.
    var connected by remember { mutableStateOf(hasInternet(context)) }
    LaunchedEffect(Unit) {
        while (true) {
            connected = hasInternet(context)
            delay(1500)
        }
    }
    val tasks = DownloadStore.tasks
    var offlineTask by remember { mutableStateOf<DownloadTask?>(null) }
    var offlineError by remember { mutableStateOf("") }
    var pendingDeleteTask by remember { mutableStateOf<DownloadTask?>(null) }
    // Returning early swaps the whole screen for the player. Compose drops state remembered below
    // this point, so selectedSeriesTask starts null again when the player closes.
    if (offlineTask != null) {
        OfflinePlayerScreen(task = offlineTask!!, onBack = { offlineTask = null })
        return
    }
    fun openDownload(task: DownloadTask) {
        if (task.status != DownloadStatus.COMPLETED) return
        // The file is checked when it is opened, because it can be gone even while the task says
        // COMPLETED. A missing file shows the error dialog instead of the player.
        if (File(task.filePath).isFile) offlineTask = task
        else {
            offlineError = "Arquivo não encontrado no aparelho."
        }
    }
    var selectedSeriesTask by remember { mutableStateOf<DownloadTask?>(null) }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Background).safeDrawingPadding()) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(12.dp)) { }
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 18.dp)) {
        // The 54 dp start padding keeps the heading clear of the back button in the top-start
        // corner.
        Text("DOWNLOADS", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(start = 54.dp, top = 12.dp))
        if (!connected) Text("Modo offline • Seus conteúdos baixados continuam disponíveis", color = Muted, modifier = Modifier.padding(start = 54.dp, top = 8.dp))
        if (DownloadStore.hasActive()) Text("Aguarde este download terminar antes de abrir outro conteúdo para evitar imprevistos.", color = Color(0xFFFFC857), fontSize = 14.sp, modifier = Modifier.padding(start = 54.dp, top = 8.dp, bottom = 12.dp))
        if (tasks.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The message passed in is shown only when there are no tasks. Otherwise the
                // default empty text is used.
                Text(if (message.isBlank()) "Nenhum conteúdo baixado ainda" else message, color = Muted, textAlign = TextAlign.Center)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // filter keeps the store's order within each group.
                val movieTasks = tasks.filter { !it.isSeries }
                val seriesTasks = tasks.filter { it.isSeries }
                if (movieTasks.isNotEmpty()) item { Text("Filmes e outros conteúdos", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)) }
                // Movie and series rows share one LazyColumn, so task ids must be unique across
                // both lists.
                items(movieTasks, key = { it.id }) { task ->
                    SettingItem(
                        task.title,
                        downloadStatusText(task),
                        focusRequester = remember(task.id) { FocusRequester() },
                        action =
                            when (task.status) {
                                DownloadStatus.COMPLETED -> {
                                    { openDownload(task) }
                                }
                                DownloadStatus.PAUSED,
                                DownloadStatus.FAILED,
                                -> { { DownloadStore.resume(task.id) } }
                                // Active states pause on tap. Any other status has no action.
                                DownloadStatus.PREPARING,
                                DownloadStatus.DOWNLOADING,
                                DownloadStatus.WAITING_STORAGE,
                                DownloadStatus.COMPLETING,
                                -> { { DownloadStore.pause(task.id) } }
                                else -> null
                            },
                        secondaryTitle =
                            when (task.status) {
                                DownloadStatus.COMPLETED -> "Excluir"
                                DownloadStatus.PAUSED,
                                DownloadStatus.FAILED,
                                -> "Excluir"
                                else -> null
                            },
                        secondaryAction =
                            when (task.status) {
                                // Completed files are deleted only after the confirmation dialog.
                                // Paused or failed ones are deleted straight away.
                                DownloadStatus.COMPLETED -> {
                                    { pendingDeleteTask = task }
                                }
                                DownloadStatus.PAUSED,
                                DownloadStatus.FAILED,
                                -> { { DownloadStore.delete(task.id) } }
                                else -> null
                            },
                    )
                }
                if (seriesTasks.isNotEmpty()) item { Text("Séries", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)) }
                items(seriesTasks, key = { it.id }) { task ->
                    val expanded = selectedSeriesTask?.id == task.id
                    val anyExpanded = selectedSeriesTask != null
                    SettingItem(
                        task.title,
                        when (task.status) {
                            DownloadStatus.PAUSED -> "${task.progress}% Pausado"
                            // This keeps only the detail after the "Falhou " prefix that
                            // downloadStatusText adds.
                            DownloadStatus.FAILED -> "Falhou ${downloadStatusText(task).substringAfter("Falhou ")}"
                            DownloadStatus.PREPARING,
                            DownloadStatus.DOWNLOADING,
                            DownloadStatus.WAITING_STORAGE,
                            DownloadStatus.COMPLETING,
                            -> task.description.ifBlank { "0% Preparando" }
                            DownloadStatus.COMPLETED -> {
                                // A completed series always reports at least one season. With
                                // seasonCount 0, episodeCount 0 and progress 100, the row reads "1
                                // Temp. • 1 Eps.".
                                val seasons = task.seasonCount.takeIf { it > 0 } ?: 1
                                val episodes = task.episodeCount.takeIf { it > 0 } ?: if (task.progress > 0) 1 else 0
                                "$seasons Temp. • $episodes Eps."
                            }
                            else -> ""
                        },
                        focusRequester = remember(task.id) { FocusRequester() },
                        action = { selectedSeriesTask = task },
                        secondaryTitle =
                            when {
                                // A completed series offers deletion only on the row currently
                                // open in the series dialog. expanded already implies anyExpanded.
                                task.status == DownloadStatus.COMPLETED && anyExpanded && expanded -> "Excluir"
                                task.status == DownloadStatus.PAUSED || task.status == DownloadStatus.FAILED -> "Excluir"
                                else -> null
                            },
                        secondaryAction =
                            when {
                                task.status == DownloadStatus.COMPLETED && anyExpanded && expanded -> {
                                    { pendingDeleteTask = task }
                                }
                                task.status == DownloadStatus.PAUSED || task.status == DownloadStatus.FAILED -> {
                                    { DownloadStore.delete(task.id) }
                                }
                                else -> null
                            },
                    )
                }
            }
        }
        }
        if (pendingDeleteTask != null) {
            val taskToDelete = pendingDeleteTask!!
            AlertDialog(
                onDismissRequest = { pendingDeleteTask = null },
                title = { Text("Excluir download") },
                text = { Text("Excluir \u201c${taskToDelete.title}\u201d do aparelho e liberar espaço?") },
                confirmButton = { TextButton(onClick = {
                    if (DownloadStore.deleteCompleted(taskToDelete.id)) Unit else offlineError = "Não foi possível excluir o arquivo. Tente novamente."
                    pendingDeleteTask = null
                }) { Text("Excluir") } },
                dismissButton = { TextButton(onClick = { pendingDeleteTask = null }) { Text("Cancelar") } }
            )
        }
        // A blank offlineError means no dialog, so dismissing it resets the text to "".
        if (offlineError.isNotBlank()) {
            AlertDialog(
                onDismissRequest = { offlineError = "" },
                title = { Text("Conteúdo indisponível") },
                text = { Text(offlineError) },
                confirmButton = { TextButton(onClick = { offlineError = "" }) { Text("OK") } }
            )
        }
        if (selectedSeriesTask != null) {
            // This re-reads the task from the store so the dialog follows status changes while it
            // is open. It falls back to the tapped snapshot if the task is no longer listed.
            val series = tasks.firstOrNull { it.id == selectedSeriesTask!!.id } ?: selectedSeriesTask!!
            AlertDialog(
                onDismissRequest = { selectedSeriesTask = null },
                title = { Text(series.title) },
                text = { Text((if (series.status == DownloadStatus.COMPLETED) "Episódio baixado" else "Download do episódio") + "\n" + series.category) },
                confirmButton = { TextButton(onClick = { selectedSeriesTask = null }) { Text("OK") } },
                dismissButton = { if (series.status == DownloadStatus.COMPLETED) TextButton(onClick = { openDownload(series); selectedSeriesTask = null }) { Text("Assistir") } }
            )
        }
    }
}

private fun downloadStatusText(task: DownloadTask): String {
    // substringAfter returns the whole description when it has no '•', so detail is then the full
    // text. With "45% • 120 MB", detail is "120 MB".
    val detail = task.description.substringAfter('•').trim()
    return when (task.status) {
        DownloadStatus.COMPLETING -> "Finalizando ${task.progress}%"
        DownloadStatus.WAITING_STORAGE -> "Aguardando espaço $detail"
        DownloadStatus.COMPLETED -> if (detail.isBlank()) "Concluído" else "Concluído • $detail"
        DownloadStatus.FAILED -> "Falhou $detail"
        DownloadStatus.PAUSED -> "Pausado ${task.progress}% $detail"
        DownloadStatus.PREPARING -> "Preparando $detail"
        else -> "${task.progress}% $detail"
    }.trim()
}
