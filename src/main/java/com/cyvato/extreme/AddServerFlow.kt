/*
 * Checks credentials against the panel on the IO dispatcher, then appends a local copy of the
 * first returned server to the current session, creating a session if there is none. It saves the
 * session, makes the new row active and moves to CHECKING. The update callback carries the busy
 * flag and the message.
 */
package com.cyvato.extreme

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fluxo de adicionar servidor: valida no painel e acrescenta o servidor à sessão atual. */
internal suspend fun addServerFlow(
    update: (Boolean, String) -> Unit,
    context: Context,
    mec: String,
    user: String,
    pass: String,
    sessionState: MutableState<Session?>,
    activeServerState: MutableState<Server?>,
    screenState: MutableState<Screen>
) {
    update(true, "Verificando servidor...")
    val r = withContext(Dispatchers.IO) { PanelApi.login(mec, user, pass) }
    // A failed check or an empty server list only reports the message and leaves the session and
    // screen untouched.
    if (!r.ok || r.servers.isEmpty()) {
        update(false, r.message)
        return
    }
    // Mesmo critério do login: primeiro servidor do painel
    val base = r.servers.first()
    val label = base.name.trim().ifBlank { "Servidor" }
    // Origin "local" marks this as a row that confirmFlow keeps when it rebuilds the list from the
    // panel.
    val added = base.copy(id = "local_" + System.currentTimeMillis(), name = label, origin = "local")

    // Mescla
    val cur = sessionState.value
    val current = cur ?: Session(mode = "mixed", profile = label, servers = emptyList(), lastServerId = null)
    val newMode = when {
        cur == null -> "mixed"
        cur.mode == "panel" || cur.mode == "mixed" -> "mixed"
        // A credentials session that holds any panel row becomes mixed, and one with only local
        // rows stays credentials.
        cur.servers.any { it.origin == "panel" } -> "mixed"  // Preserve mixed mode if panel servers exist
        else -> "credentials"
    }
    val merged = current.servers + added
    sessionState.value = current.copy(mode = newMode, servers = merged, lastServerId = added.id)
    SessionStore.save(context, sessionState.value!!)

    activeServerState.value = added
    update(false, "Servidor adicionado")
    screenState.value = Screen.CHECKING
}
