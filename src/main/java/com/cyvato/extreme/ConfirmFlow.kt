/*
 * Re-queries the panel by mec and rebuilds the session's servers from the fresh panel rows plus
 * the local rows already stored. If the panel cannot be reached, only the message changes. If the
 * chosen server is gone, the first merged row becomes active and a redirect notice is set. An
 * empty list clears the session and returns to ACTIVATION.
 */
package com.cyvato.extreme

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-consulta o painel para revalidar o acesso. */
internal suspend fun confirmFlow(
    chosen: Server,
    context: Context,
    messageState: MutableState<String>,
    mec: String,
    sessionState: MutableState<Session?>,
    activeServerState: MutableState<Server?>,
    screenState: MutableState<Screen>,
    redirectNoticeState: MutableState<String?>
) {
    val chosenId = chosen.id

    messageState.value = "Confirmando ${chosen.name} no painel..."
    val r = withContext(Dispatchers.IO) { PanelApi.device(mec) }
    if (!r.reachable) {
        // não-destrutivo: mantém a tela
        messageState.value = "Não foi possível consultar o painel. Tente novamente."
        return
    }
    val cur = sessionState.value ?: return   // sem sessão: nada a fazer

    // Mescla: rows do painel substituem as anteriores; rows 'local' (credenciais) são preservadas.
    val panelRows = r.servers.map { it.copy(origin = "panel") }
    val localRows = cur.servers.filter { it.origin == "local" }
    val merged = panelRows + localRows
    val revalidated = merged.firstOrNull { it.id == chosenId }

    if (merged.isEmpty()) {
        // sem servidores — volta para ativação
        SessionStore.clear(context)
        sessionState.value = null
        activeServerState.value = null
        screenState.value = Screen.ACTIVATION
        return
    }

    val next = revalidated ?: merged.first()
    // Mode and profile are kept, and lastServerId follows the server made active.
    val updated = cur.copy(servers = merged, lastServerId = next.id)
    sessionState.value = updated
    SessionStore.save(context, updated)
    activeServerState.value = next
    if (revalidated == null) {
        redirectNoticeState.value = "${chosen.name} foi removido do painel. Transferindo para ${next.name}..."
    }

    screenState.value = Screen.CHECKING
}
