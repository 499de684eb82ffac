package com.cyvato.extreme

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fluxo "login": modo credenciais. Valida no painel, forma sessão 'credentials' local-only. */
internal suspend fun loginFlow(
    update: (Boolean, String) -> Unit,
    context: Context,
    mec: String,
    user: String,
    pass: String,
    sessionState: MutableState<Session?>,
    screenState: MutableState<Screen>
) {
    update(true, "Verificando usuário...")
    val r = withContext(Dispatchers.IO) { PanelApi.login(mec, user, pass) }
    // A failed login or an empty server list only reports the message and returns, leaving the
    // session and screen unchanged.
    if (!r.ok || r.servers.isEmpty()) {
        // erros não-destrutivos: mantém a tela
        update(false, r.message)
        return
    }
    // credenciais aceitas: montar sessão local com o primeiro servidor
    val base = r.servers.first()
    val label = base.name.trim().ifBlank { "Servidor" }
    // The new "local_" id and origin "local" make confirmFlow keep this row when it replaces panel
    // rows. A blank name falls back to "Servidor".
    val server = base.copy(id = "local_" + System.currentTimeMillis(), name = label, origin = "local")
    sessionState.value = Session(mode = "credentials", profile = label, servers = listOf(server), lastServerId = server.id)
    SessionStore.save(context, sessionState.value!!)
    screenState.value = Screen.CHECKING
}
