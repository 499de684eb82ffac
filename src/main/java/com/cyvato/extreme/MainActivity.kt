/*
 * Runs the app's Compose shell: MainActivity hosts ExtremeApp, which keeps navigation state
 * (screen, status message, session, active server, pending notice, Downloads return screen,
 * servers-panel visibility) in remembered MutableState holders and drives them from LaunchedEffect
 * loops. Those loops poll connectivity, poll the panel for activation, then in CHECKING sync panel
 * servers and probe servers in order, then refresh the panel periodically on HOME. Each step
 * writes the session and screen, and the screen change restarts the keyed effects for the next
 * step. extremeAppContent reads the same holders to pick a screen and hands its callbacks to
 * helpers that write the holders and SessionStore directly. The blocking panel and server calls
 * made here run on Dispatchers.IO.
 */
package com.cyvato.extreme

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import android.app.Activity
import android.provider.Settings
import android.util.AtomicFile
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import java.io.File
import java.security.MessageDigest
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog

// Read when used, so runs and tests can point the app at another panel (-Dextreme.panel=...).
private val API_BASE: String get() = System.getProperty("extreme.panel", "https://panel.example/api.php")

/**
 * Shared palette. Red is public and the others are internal, so code elsewhere in the module draws
 * with the same colours as these screens.
 */
val Red = Color(0xFFE12B3C)
internal val RedDark = Color(0xFF9E1F2D)
/**
 * App background. It is used by the root Surface, by the screen backdrops and as the dark colour
 * scheme's background.
 */
internal val Background = Color(0xFF070908)
internal val Panel = Color(0xFF151917)
internal val Muted = Color(0xFF9BA49F)

/**
 * Single activity of the app. It turns the "open downloads" extra of its launch intent and of any
 * later intent into a counter that Compose observes, and hosts the whole UI.
 */
class MainActivity : ComponentActivity() {
    // Raised by every intent that asks for Downloads (the download notification's).
    private var downloadsRequest by mutableIntStateOf(0)

    // The launch intent is read before setContent, so the first composition already sees a raised
    // counter and opens Downloads without waiting for another intent.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeDownloadsRequest(intent)
        // Dark colours around the app's own, so untinted text on its dark background reads light.
        setContent { MaterialTheme(colorScheme = darkColorScheme(background = Background, primary = Red)) { ExtremeApp(downloadsRequest) } }
    }

    // When the system hands a new intent to the running activity, the counter is raised again. Its
    // new value restarts the LaunchedEffect keyed on downloadsRequest inside ExtremeApp.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeDownloadsRequest(intent)
    }

    // Counts requests instead of setting a flag, so repeated notification taps give distinct
    // values: 0 becomes 1, then 2, and each is a new effect key. A boolean left at true would not
    // trigger again. A null intent, or one without the extra, leaves the counter unchanged.
    private fun takeDownloadsRequest(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_OPEN_DOWNLOADS, false) == true) downloadsRequest++
    }

    companion object {
        /**
         * Extra key that an intent must set to true for the activity to open the Downloads screen.
         */
        const val EXTRA_OPEN_DOWNLOADS = "open_downloads"
    }
}

/**
 * Root composable. It owns every navigation holder and the effects that move between ACTIVATION,
 * LOGIN, CHECKING, HOME, OFFLINE, ERROR and DOWNLOADS. downloadsRequest defaults to 0, which opens
 * nothing.
 */
@Composable
fun ExtremeApp(downloadsRequest: Int = 0) {
    val context = LocalContext.current
    // The device id is read from disk or derived once per composition lifetime. remember keeps
    // recompositions from repeating the file access and the hashing.
    val mec = remember { deviceMec(context) }
    // The saved session is loaded once on first composition. The holder is passed down as is, so
    // helper functions outside this composable write to the same state that the effects observe.
    val sessionState = remember { mutableStateOf(SessionStore.load(context)) }
    var session by sessionState
    // Initial screen, checked in order. With no network it is OFFLINE even when a session exists.
    // Online with no saved session it is ACTIVATION. Online with a session it is CHECKING, which
    // starts the sync-and-probe branch of the main flow effect.
    val screenState = remember {
        mutableStateOf(
            if (!hasInternet(context)) Screen.OFFLINE
            else if (session == null) Screen.ACTIVATION
            else Screen.CHECKING
        )
    }
    var screen by screenState
    // Status text shared by the activation, checking and error screens. The flows overwrite it at
    // each step, so the screen shows the latest step.
    val messageState = remember { mutableStateOf("Aguardando ativação...") }
    var message by messageState
    // Stays null until CHECKING finds a server that passes probeServer. The HOME refresh and the
    // server helpers may replace it later.
    val activeServerState = remember { mutableStateOf<Server?>(null) }
    var activeServer by activeServerState
    // Notice shown at the start of the next CHECKING, ahead of the automatic switch notice, and
    // reset to "" once it has been displayed. Null and blank are handled alike through orEmpty and
    // ifBlank.
    val redirectNoticeState = remember { mutableStateOf<String?>("") }
    var redirectNotice by redirectNoticeState
    // Screen that Back from Downloads returns to. openDownloads sets it each time before it
    // navigates.
    val downloadReturnScreenState = remember { mutableStateOf(Screen.HOME) }
    var downloadReturnScreen by downloadReturnScreenState
    // Visibility of the HOME servers panel. It is also a key of the main flow effect, so toggling
    // it restarts HOME polling at once with the new interval.
    val serversPanelVisibleState = remember { mutableStateOf(false) }
    var serversPanelVisible by serversPanelVisibleState
    // Scope bound to this composition. Logins, panel confirmations and server additions launched
    // in it are cancelled if ExtremeApp leaves composition.
    val scope = rememberCoroutineScope()
    // Maps the screen Downloads was opened from to the screen Back should restore. OFFLINE, ERROR,
    // ACTIVATION and LOGIN return to themselves; HOME, CHECKING and DOWNLOADS return to HOME. For
    // example, opening Downloads while servers are being checked leads back to HOME, not to
    // CHECKING. No remember keys are needed because the lambda only writes through the stable
    // delegated holders.
    val openDownloads: (Screen) -> Unit = remember {
        { from ->
            downloadReturnScreen = when (from) {
                Screen.OFFLINE -> Screen.OFFLINE
                Screen.ERROR -> Screen.ERROR
                Screen.ACTIVATION, Screen.LOGIN -> from
                else -> Screen.HOME
            }
            screen = Screen.DOWNLOADS
        }
    }

    // Runs on first composition and on every new request count. It initializes DownloadStore even
    // when the count is 0, but only a positive count navigates, so a plain launch stays on its
    // screen. The current screen is passed so that Back returns there.
    LaunchedEffect(downloadsRequest) {
        DownloadStore.initialize(context)
        if (downloadsRequest > 0) openDownloads(screen)
    }

    // The result callback is empty. Whether the permission was granted is checked again with
    // checkSelfPermission the next time the effect runs.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on hasActive(), so it runs again whenever an active download starts or finishes. It
    // asks for POST_NOTIFICATIONS only on Android 13 (TIRAMISU) and later, only while a download
    // is active and the permission is missing, and at most once per install.
    LaunchedEffect(DownloadStore.hasActive()) {
        if (DownloadStore.hasActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag lives in its own "download_ui" preferences file, apart from the session
            // data.
            val prefs = context.getSharedPreferences("download_ui", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("asked_notifications", false)) {
                // The flag is written before the request is launched, so an effect restart while
                // the system dialog is open does not request a second time. apply persists the
                // flag asynchronously.
                prefs.edit().putBoolean("asked_notifications", true).apply()
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Em Início/Login/Ativação, só mostra a tela sem internet se a conexão
    // continuar ausente após 3s. Com o app fora de primeiro plano, apenas espera.
    LaunchedEffect(screen) {
        // Trace of the watch loop, which runs only on HOME, LOGIN and ACTIVATION. When not RESUMED
        // it waits 1.5s and checks again. When online it rechecks every 1.5s. When offline it
        // waits 3s and checks again: still offline breaks to OFFLINE, while back online waits 1.5s
        // and loops. A drop shorter than about 3s therefore never leaves the screen. A screen
        // change cancels the loop because the effect is keyed on screen.
        if (screen == Screen.HOME || screen == Screen.LOGIN || screen == Screen.ACTIVATION) {
            while (true) {
                // LocalContext inside setContent is the activity itself. If the cast gives null,
                // the comparison null == false is false, so the pause branch is skipped and the
                // internet check runs.
                val activity = context as? ComponentActivity
                if (activity?.lifecycle?.currentState?.isAtLeast(
                        Lifecycle.State.RESUMED
                    ) == false
                ) {
                    delay(1_500)
                    continue
                }
                if (hasInternet(context)) {
                    delay(1_500)
                    continue
                }
                delay(3_000)
                if (!hasInternet(context)) break
                delay(1_500)
            }
            // Reached only through the break. The new screen value changes the effect key, which
            // cancels this loop and starts the restore effect below.
            screen = Screen.OFFLINE
        }
    }

    // Na tela sem internet, espera a conexão se manter por 1s antes de voltar
    // à verificação dos servidores.
    LaunchedEffect(screen) {
        // This effect shares its screen key with the watch loop above and does nothing outside
        // OFFLINE.
        if (screen != Screen.OFFLINE) return@LaunchedEffect
        // A 1.5s pause comes before any check. Offline, it then polls every 1.5s. Online, it waits
        // 1s and breaks only if still online; a flap costs another 1.5s. The fastest return from
        // OFFLINE to CHECKING is therefore 2.5s.
        delay(1_500)
        while (true) {
            if (!hasInternet(context)) {
                delay(1_500)
                continue
            }
            delay(1_000)
            if (hasInternet(context)) break
            delay(1_500)
        }
        // CHECKING restarts the main flow effect, which syncs the panel and probes the servers
        // again.
        screen = Screen.CHECKING
    }

    // Fluxo de entrada: ativação, sincronização com o painel, teste dos servidores
    // e atualização periódica na tela inicial.
    LaunchedEffect(screen, serversPanelVisible) {
        // Consulta a ativação a cada 5s enquanto a tela de ativação estiver aberta.
        while (screen == Screen.ACTIVATION) {
            // requestActivation posts the MEC and then looks it up. Both calls block, so they run
            // on the IO dispatcher.
            val result = withContext(Dispatchers.IO) { requestActivation(mec) }
            // An accepted activation with no servers yet keeps the loop waiting. fetchPanel sets
            // ok only when at least one server survives its filter, so both checks agree.
            if (result.ok && result.servers.isNotEmpty()) {
                // The new session is built from the activation's servers and takes the first
                // server's id as its starting point.
                session = Session("panel", "Acesso pelo painel", result.servers, result.servers.first().id)
                // The session is saved before the screen changes, because the CHECKING branch
                // reloads the session from SessionStore rather than from the in-memory holder.
                SessionStore.save(context, session!!); screen = Screen.CHECKING; break
            } else {
                // A blank panel message falls back to the waiting text. "Nenhum acesso pendente"
                // from a lookup with no servers is shown as it is.
                message = result.message.ifBlank { "Aguardando ativação..." }
                // The next poll comes 5s later. The loop ends as soon as the screen leaves
                // ACTIVATION, for example when the user opens the login form.
                delay(5_000)
            }
        }
        // CHECKING is entered at startup, from the retry buttons, after a server switch, after the
        // connection comes back and after a HOME redirect notice.
        if (screen == Screen.CHECKING) {
            // Sem internet, espera 3s antes de mostrar a tela offline.
            if (!hasInternet(context)) {
                // A 3s grace period lets a briefly lost connection come back before the check
                // below gives up.
                delay(3_000)
            }
            // Still offline after the grace period: the message and screen switch to OFFLINE and
            // this run ends.
            if (!hasInternet(context)) { message = "Sem conexão com a internet"; screen = Screen.OFFLINE; return@LaunchedEffect }

            // The session is reloaded from disk, so lists saved by the helpers (chooseServer,
            // onServerRemoved, the HOME refresh) are the ones probed. With nothing saved, the app
            // goes back to ACTIVATION.
            val current = SessionStore.load(context) ?: run { screen = Screen.ACTIVATION; return@LaunchedEffect }
            var working = current
            // Only sessions that involve the panel (mode panel or mixed, or any panel-origin
            // server) are synced. A local-only session skips the lookup and goes straight to
            // probing.
            if (working.mode == "panel" || working.mode == "mixed" || working.servers.any { it.origin == "panel" }) {
                message = "Sincronizando servidores do painel..."
                val panel = withContext(Dispatchers.IO) { fetchPanel(mec) }
                // Sem resposta do painel, a sessão salva continua no aparelho.
                if (!panel.reachable) {
                    // The in-memory session and active server are cleared, but SessionStore keeps
                    // its copy, so TENTAR NOVAMENTE reloads it in the next CHECKING. The screen is
                    // ERROR while the device is still online and OFFLINE otherwise.
                    session = null; activeServer = null
                    message = "Não foi possível validar o cadastro no painel. Tente novamente."
                    screen = if (hasInternet(context)) Screen.ERROR else Screen.OFFLINE
                    return@LaunchedEffect
                }
                // Panel servers come first, retagged as panel, and local servers are kept after
                // them. For example, saved [P1 panel, L1 local] with a lookup returning [P2] gives
                // [P2, L1]. A reachable panel with nothing pending drops every panel server.
                val localServers = working.servers.filter { it.origin == "local" }
                val panelServers = if (panel.ok) panel.servers.map { it.copy(origin = "panel") } else emptyList()
                val merged = panelServers + localServers
                // With neither panel nor local servers left, the stored session is cleared and the
                // device returns to activation.
                if (merged.isEmpty()) { SessionStore.clear(context); session = null; activeServer = null; screen = Screen.ACTIVATION; return@LaunchedEffect }
                // The last server is kept if its id survived the merge and otherwise falls back to
                // the first merged server. In the example above P1 is gone, so the last server
                // becomes P2.
                working = working.copy(
                    servers = merged,
                    lastServerId = working.lastServerId?.takeIf { id -> merged.any { it.id == id } } ?: merged.first().id
                )
                // The synced list is saved before any probe, so it persists even if every probe
                // fails.
                SessionStore.save(context, working)
            }
            session = working
            var connected: Server? = null
            // O último servidor usado é testado primeiro.
            val ordered = working.servers.sortedBy { if (it.id == working.lastServerId) 0 else 1 }
            for (candidate in ordered) {
                message = "Testando ${candidate.name}..."
                // Servers are probed one after another, each bounded by probeServer's 8s connect
                // and read timeouts. The first one that passes wins and later servers are not
                // tried.
                if (withContext(Dispatchers.IO) { probeServer(candidate) }) { connected = candidate; break }
            }
            // If no server passes, ERROR shows the message. The session set above stays in memory.
            val primary = connected ?: run { message = "Os servidores estão indisponíveis no momento."; screen = Screen.ERROR; return@LaunchedEffect }

            // Um aviso pendente do atualizador do painel tem prioridade sobre o
            // aviso de troca automática de servidor.
            val originalPrimary = ordered.firstOrNull()
            // A pending redirectNotice wins over the switch text. Whichever text is used is shown
            // for 2.8s and the notice is then reset, so it is not repeated in a later CHECKING.
            val switchNotice = redirectNotice.orEmpty().ifBlank {
                if (originalPrimary != null && originalPrimary.id != primary.id) {
                    "${originalPrimary.name} está indisponível. Transferindo para ${primary.name}..."
                } else ""
            }
            if (switchNotice.isNotBlank()) {
                message = switchNotice
                redirectNotice = ""
                delay(2_800)
            }

            // The active server is set only after the notice delay, so HOME opens with the server
            // that actually passed the probe.
            activeServer = primary
            // The winner becomes lastServerId and is saved, so the next startup probes it first.
            val finalSession = working.copy(lastServerId = primary.id)
            session = finalSession
            SessionStore.save(context, finalSession)
            message = "${primary.name} pronto ✅"
            // The 1.1s pause keeps the ready message visible before HOME replaces the checking
            // screen.
            delay(1_100)
            // HOME changes the effect key, so the effect restarts and only the refresh loop below
            // runs.
            screen = Screen.HOME
        }

        // Na tela inicial, atualiza periodicamente os servidores do painel.
        while (screen == Screen.HOME) {
            // A session cleared by another path ends the refresh loop.
            val currentSession = session ?: break
            val needsPanelRefresh = currentSession.mode == "panel" || currentSession.mode == "mixed" || currentSession.servers.any { it.origin == "panel" }
            // The panel is polled while the servers panel is open even for local-only sessions, so
            // servers added on the panel show up while the user looks at the list.
            if (serversPanelVisible || needsPanelRefresh) {
                val panelResult = withContext(Dispatchers.IO) { fetchPanel(mec) }
                // Se o painel não responder, mantém a sessão e os servidores já carregados.
                if (panelResult.reachable) {
                    // Same merge as in CHECKING: panel servers first, retagged as panel, followed
                    // by the local ones.
                    val localServers = currentSession.servers.filter { it.origin == "local" }
                    val panelServers = if (panelResult.ok) panelResult.servers.map { it.copy(origin = "panel") } else emptyList()
                    val merged = panelServers + localServers
                    // A signature of id, name, m3u and origin per server, in order, detects a
                    // change. For example, an unchanged list yields equal strings and nothing is
                    // written. A reordered list, or a changed m3u, counts as a change. Other
                    // server fields are not compared.
                    val oldSignature = currentSession.servers.joinToString("|") { "${it.id}:${it.name}:${it.m3u}:${it.origin}" }
                    val newSignature = merged.joinToString("|") { "${it.id}:${it.name}:${it.m3u}:${it.origin}" }
                    if (oldSignature != newSignature) {
                        val oldActive = activeServer
                        // The active server is looked up by id in the new list. The result is null
                        // when it was removed or when no server is active.
                        val updatedActive = oldActive?.let { active -> merged.firstOrNull { it.id == active.id } }
                        if (merged.isEmpty()) {
                            // With an empty merged list, the session is cleared and the device
                            // goes back to activation.
                            SessionStore.clear(context); session = null; activeServer = null; screen = Screen.ACTIVATION; break
                        }
                        // The new primary is the updated active server if it survived, otherwise
                        // the first merged server.
                        val nextPrimary = updatedActive ?: merged.first()
                        // The mode is recomputed from what is left: panel and local servers give
                        // "mixed", only panel servers give "panel", anything else gives
                        // "credentials". A session that keeps only local servers therefore stops
                        // being refreshed unless the servers panel is open.
                        val newSession = currentSession.copy(
                            mode = when {
                                panelServers.isNotEmpty() && localServers.isNotEmpty() -> "mixed"
                                panelServers.isNotEmpty() -> "panel"
                                else -> "credentials"
                            },
                            servers = merged,
                            lastServerId = nextPrimary.id
                        )
                        session = newSession
                        SessionStore.save(context, newSession)
                        // The active server was removed on the panel. The notice is queued, the
                        // next server becomes active and CHECKING probes it while showing the
                        // notice.
                        if (oldActive != null && updatedActive == null) {
                            redirectNotice = "${oldActive.name} foi removido do painel. Transferindo para ${nextPrimary.name}..."
                            activeServer = nextPrimary
                            screen = Screen.CHECKING
                            break
                        }
                        // Same id with a new m3u link: the updated server is re-probed through
                        // CHECKING with a reconnect notice. A change to the name alone falls
                        // through and only saves the session.
                        if (updatedActive != null && updatedActive.m3u != oldActive?.m3u) {
                            redirectNotice = "${updatedActive.name} foi atualizado no painel. Reconectando..."
                            activeServer = updatedActive
                            screen = Screen.CHECKING
                            break
                        }
                    }
                }
            }
            // Com o painel de servidores visível, consulta a cada 2,5s; caso contrário, a cada 10s.
            delay(if (serversPanelVisible) 2_500 else 10_000)
        }
    }

    // The holders themselves, not their values, are passed down, so the callbacks in
    // extremeAppContent write to the same state that the effects above react to.
    Surface(modifier = Modifier.fillMaxSize(), color = Background) {
        extremeAppContent(
            mec, scope, context, screenState, messageState, sessionState, activeServerState,
            redirectNoticeState, openDownloads, serversPanelVisibleState, downloadReturnScreenState
        )
    }
}

/**
 * Public entry point to the private connectivity check for code outside this file.
 */
object NetworkState {
    fun online(context: Context): Boolean = hasInternet(context)
}

/**
 * Returns true when the active network declares the INTERNET capability. This says nothing about
 * whether the panel or a server can be reached. With no active network the capabilities are null
 * and the result is false.
 */
private fun hasInternet(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}


/**
 * Looks up the servers assigned to a MEC. It sends a GET with the MEC in an X-MEC header and 8s
 * connect and read timeouts, keeps the usable entries of the "servers" array and folds every
 * failure into an ApiResult instead of throwing.
 */
private fun fetchPanel(mec: String): ApiResult {
    return try {
        val connection = (URL("$API_BASE?action=lookup").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 8_000; setRequestProperty("X-MEC", mec)
        }
        // HttpURLConnection's inputStream throws IOException for error statuses, so a 4xx or 5xx
        // reply is reported as an unreachable panel. A body without a "servers" array gives an
        // empty list.
        val servers = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            .optJSONArray("servers")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
            .mapNotNull {
                // getString throws on a missing id, name or m3u field. The generic catch below
                // then reports the whole lookup as unreadable, not just that entry.
                val m3u = it.getString("m3u").trim()
                val name = it.getString("name").ifBlank { "Servidor" }.trim()
                // Entries still holding template text, or with a blank link, are dropped. A blank
                // name becomes "Servidor" before the check. Kept entries are tagged with the
                // "panel" origin.
                if (m3u.isEmpty() || m3u.contains("COLE O M3U") || name.isEmpty() || name.contains("NOME DO SERVIDOR") || name.contains("COLE O NOME")) null else Server(it.getString("id"), name, m3u, "panel")
            }
        // ok is true only when at least one server is kept. Otherwise reachable keeps its default
        // and the result means the panel answered with nothing pending.
        if (servers.isNotEmpty()) ApiResult(ok = true, message = "", servers = servers) else ApiResult(ok = false, message = "Nenhum acesso pendente")
    } catch (error: IOException) {
        ApiResult(ok = false, message = "Não foi possível conectar ao painel", reachable = false)
    } catch (_: Exception) {
        ApiResult(ok = false, message = "Não foi possível ler o painel", reachable = false)
    }
}

/**
 * Asks the panel to activate the MEC with a POST and, on HTTP 200, returns the lookup, so a
 * successful activation carries the server list. Any other status reports failure with reachable
 * left at its default.
 */
private fun requestActivation(mec: String): ApiResult {
    return try {
        val activationConnection = postPanel(JSONObject().put("mec", mec))
        // Reading responseCode sends the request that postPanel prepared and waits for the reply.
        if (activationConnection.responseCode == HttpURLConnection.HTTP_OK) {
            fetchPanel(mec)
        } else {
            ApiResult(ok = false, message = "Verifique a ativa\u00e7\u00e3o e tente novamente")
        }
    } catch (error: IOException) {
        ApiResult(ok = false, message = "Não foi possível conectar ao painel", reachable = false)
    } catch (_: Exception) {
        ApiResult(ok = false, message = "Não foi possível validar a ativação", reachable = false)
    }
}

/**
 * Opens a JSON POST to the panel with 8s timeouts and writes the body as UTF-8 bytes. The
 * connection is returned unread, and the caller's responseCode access completes the exchange.
 */
private fun postPanel(body: JSONObject): HttpURLConnection {
    val connection = (URL(API_BASE).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 8_000
        doOutput = true; setRequestProperty("Content-Type", "application/json")
    }
    connection.outputStream.use { it.write(body.toString().toByteArray()) }
    return connection
}

/** The panel calls of the flows: the MEC lookup, and a login that posts the credentials with the MEC. */
internal object PanelApi {
    /**
     * Same MEC lookup used by the main flow, exposed to the login flows.
     */
    fun device(mec: String): ApiResult = fetchPanel(mec)

    /**
     * Posts the MEC with the username and password. On HTTP 200 it returns the MEC lookup;
     * otherwise it returns the panel's error "message" or a default invalid-credentials text.
     */
    fun login(mec: String, user: String, pass: String): ApiResult = try {
        val connection = postPanel(JSONObject().put("mec", mec).put("username", user).put("password", pass))
        // Accepted credentials are followed by the lookup, so every server list has one format.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) fetchPanel(mec)
        else ApiResult(ok = false, message = runCatching {
            // errorStream can be null or hold text that is not JSON. runCatching turns both cases
            // into "", and the blank text then becomes the default message.
            JSONObject(connection.errorStream.bufferedReader().use { it.readText() }).optString("message")
        }.getOrDefault("").ifBlank { "Usuário ou senha inválidos" })
    } catch (error: IOException) {
        ApiResult(ok = false, message = "Não foi possível conectar ao painel", reachable = false)
    }
}

/**
 * Decides whether a server's m3u link is usable. It turns the link into a player_api.php URL with
 * its credentials, requests it once and rejects suspension text or flagged account fields. Any
 * exception, including a malformed link, yields false, and a null server is false from the start.
 */
internal fun probeServer(server: Server?): Boolean {
    val m3u = server?.m3u ?: return false
    return try {
        // JSON-escaped slashes are undone first, so a link copied from JSON still parses.
        val raw = m3u.trim().replace("\\/", "/")
        val colonForm = Regex("^(https?://[^/:?#]+(?::\\d+)?):([^:/?#]+):(.+)$", RegexOption.IGNORE_CASE).find(raw)
        // Plain http(s) links are parsed as URIs. Colon-form links, and anything not starting with
        // http, go to the split branch.
        val (apiUrl, user, pass) = if ((raw.startsWith("http://", true) || raw.startsWith("https://", true)) && colonForm == null) {
            val uri = Uri.parse(raw)
            val path = uri.path?.lowercase(Locale.ROOT)?.trimEnd('/').orEmpty()
            val queryUser = uri.getQueryParameter("username")
            val queryPass = uri.getQueryParameter("password")
            if (!queryUser.isNullOrBlank() && !queryPass.isNullOrBlank()) {
                val root = uri.buildUpon().clearQuery().encodedPath("/").build().toString().trimEnd('/')
                Triple("$root/player_api.php?username=${Uri.encode(queryUser)}&password=${Uri.encode(queryPass)}", queryUser, queryPass)
            } else {
                // Path credentials such as "/get.php/u1/p1" give segments [get.php, u1, p1]. A
                // get.php or player_api.php path in any other shape gives a blank URL and
                // therefore false.
                if (path.contains("/get.php") || path.contains("/player_api.php")) {
                    val segments = uri.pathSegments
                    if (segments.size >= 3 && (segments[0].equals("get.php", true) || segments[0].equals("player_api.php", true))) {
                        val root = uri.buildUpon().path("/").clearQuery().build().toString().trimEnd('/')
                        Triple("$root/player_api.php?username=${Uri.encode(segments[1])}&password=${Uri.encode(segments[2])}", segments[1], segments[2])
                    } else Triple("", "", "")
                } else Triple(raw, "", "")
            }
        } else {
            // The split allows at most three parts, so a password may keep its colons. A first
            // part that does not start with http fails the check, so links without an http scheme
            // end here as false.
            val parts = colonForm?.groupValues?.drop(1) ?: raw.split(':', limit = 3)
            if (parts.size != 3 || !parts[0].startsWith("http", true)) return false
            // OkHttp's parser normalizes the base and clears its path. If it cannot parse the
            // text, the base is used as written without a trailing slash.
            val root = parts[0].toHttpUrlOrNull()?.newBuilder()?.encodedPath("/")?.build()?.toString()?.trimEnd('/') ?: parts[0].trimEnd('/')
            Triple("$root/player_api.php?username=${Uri.encode(parts[1])}&password=${Uri.encode(parts[2])}", parts[1], parts[2])
        }
        if (apiUrl.isBlank()) return false
        // Links that already request action=get_live are accepted without a network call.
        if (apiUrl.contains("action=get_live") || !raw.startsWith("http", true)) return true
        val connection = URL(apiUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so a 3xx reply is judged by its own status, which passes,
        // and by its own body.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "*/*")
        // Only 2xx and 3xx statuses continue. Anything else means the server is unusable.
        if (connection.responseCode !in 200..399) return false
        // A body that cannot be read becomes "", and the server then passes on its status alone.
        val body = runCatching {
            connection.inputStream.bufferedReader().use { it.readText() }
        }.getOrDefault("")
        if (body.isNotBlank()) {
            // Portuguese wording for a suspended or blocked account, lost access or an unpaid
            // invoice anywhere in the body rejects the server, even when the status is 200.
            val looksLikePanelSuspension = Regex("conta.{0,16}suspensa|suspensa\\s*/\\s*bloqueada|perdeu o\\s*acesso|fatura", setOf(RegexOption.IGNORE_CASE)).containsMatchIn(body)
            if (looksLikePanelSuspension) return false
            // Without credentials there is no account record to inspect, so any other non-empty
            // body passes.
            if (user.isBlank() || pass.isBlank()) return true
            val parsed = runCatching { JSONObject(body) }.getOrNull()
            val userInfo = parsed?.optJSONObject("user_info")
            // The account fields are checked when user_info parses as a JSON object, or when the
            // raw text merely mentions user_info.
            if (userInfo != null || body.contains("user_info")) {
                // A field blocks unless its value is "0", "false", "null" or blank, and an absent
                // JSON field reads as "". Fields whose names contain "exp" holding 9 to 14 digits
                // are read as epoch seconds instead: a value at or before now blocks, while now
                // plus 86400 passes. A non-numeric expiry text that is not in the allowed set also
                // blocks.
                val blocked = listOf("is_blocked", "is_suspended", "is_disabled", "suspended", "blocked", "disabled", "expired", "expire", "exp_date")
                if (blocked.any { field ->
                        val value = userInfo?.optString(field, "") ?: body.substringAfter(field, "").substringBefore(",")
                        val normalizedValue = value.lowercase(Locale.ROOT).trim()
                        if (field.contains("exp") && normalizedValue.matches(Regex("^[0-9]{9,14}$")))
                            (normalizedValue.toLongOrNull() ?: 0L) <= (System.currentTimeMillis() / 1_000L)
                        else normalizedValue !in setOf("0", "false", "", "null")
                    }
                ) return false
            }
            // No field flagged the account, so the server passes.
            return true
        }
        return true
    } catch (_: Exception) {
        false
    }
}

/**
 * Plain read and write accessors for the state holders. They let helpers outside the composable,
 * and lambdas built in it, use the holders without delegated properties.
 */
private fun sessionValue(sessionState: MutableState<Session?>): Session? = sessionState.value
private fun setSession(sessionState: MutableState<Session?>, session: Session?) { sessionState.value = session }
private fun screenValue(screenState: MutableState<Screen>): Screen = screenState.value
private fun setScreen(screenState: MutableState<Screen>, screen: Screen) { screenState.value = screen }
private fun messageValue(messageState: MutableState<String>): String = messageState.value
private fun setMessage(messageState: MutableState<String>, message: String) { messageState.value = message }
private fun activeServerValue(activeServerState: MutableState<Server?>): Server? = activeServerState.value
private fun setActiveServer(activeServerState: MutableState<Server?>, server: Server?) { activeServerState.value = server }
private fun redirectNoticeValue(redirectNoticeState: MutableState<String?>): String? = redirectNoticeState.value
private fun setRedirectNotice(redirectNoticeState: MutableState<String?>, notice: String?) { redirectNoticeState.value = notice }
private fun downloadReturnScreenValue(downloadReturnScreenState: MutableState<Screen>): Screen = downloadReturnScreenState.value
private fun setDownloadReturnScreen(downloadReturnScreenState: MutableState<Screen>, screen: Screen) { downloadReturnScreenState.value = screen }
private fun serversPanelVisibleValue(serversPanelVisibleState: MutableState<Boolean>): Boolean = serversPanelVisibleState.value
private fun setServersPanelVisible(serversPanelVisibleState: MutableState<Boolean>, visible: Boolean) { serversPanelVisibleState.value = visible }

// Shows the screen that matches the current navigation state.
@Composable
private fun extremeAppContent(
    mec: String,
    scope: CoroutineScope,
    context: Context,
    screenState: MutableState<Screen>,
    messageState: MutableState<String>,
    sessionState: MutableState<Session?>,
    activeServerState: MutableState<Server?>,
    redirectNoticeState: MutableState<String?>,
    openDownloads: (Screen) -> Unit,
    serversPanelVisibleState: MutableState<Boolean>,
    downloadReturnScreenState: MutableState<Screen>
) {
    // Reading the holder subscribes this composable, so a screen change recomposes it and switches
    // the branch. Each branch remembers its lambdas, so the child screens receive stable
    // callbacks.
    when (screenValue(screenState)) {
            Screen.ACTIVATION -> {
                val status = messageValue(messageState)
                // No keys are needed, because the holder passed in is the same object for the
                // composable's lifetime.
                val openLogin = remember { { setScreen(screenState, Screen.LOGIN) } }
                ActivationScreen(mec, status, openLogin)
            }

            Screen.LOGIN -> {
                val back = remember { { setScreen(screenState, Screen.ACTIVATION) } }
                // Keyed on scope and context. mec and the holders are captured from the first
                // composition, which does not matter because they do not change while the app
                // runs.
                val doLogin = remember(scope, context) {
                    { profile: String, user: String, pass: String, update: (Boolean, String) -> Unit ->
                        startLogin(
                            scope = scope,
                            context = context,
                            sessionState = sessionState,
                            screenState = screenState,
                            mec = mec,
                            profile = profile,
                            user = user,
                            pass = pass,
                            update = update
                        )
                    }
                }
                LoginScreen(mec, back, doLogin)
            }

            // The spinner screen shows whatever step the main flow effect last wrote into the
            // message.
            Screen.CHECKING -> StatusScreen("Verificando servidores", messageValue(messageState), true)
            Screen.HOME -> {
                val currentServer = activeServerValue(activeServerState)
                val loadedSession = sessionValue(sessionState)
                // Without a session the catalog receives an empty server list and blank mode and
                // profile.
                val servers = loadedSession?.servers.orEmpty()
                val mode = loadedSession?.mode.orEmpty()
                val profile = loadedSession?.profile.orEmpty()
                // Passed to the catalog for server picks. chooseServer decides between a panel
                // confirmation and a direct switch.
                val switchServer = remember(scope, context) {
                    { chosen: Server ->
                        chooseServer(
                            scope = scope,
                            context = context,
                            messageState = messageState,
                            sessionState = sessionState,
                            activeServerState = activeServerState,
                            screenState = screenState,
                            redirectNoticeState = redirectNoticeState,
                            chosen = chosen,
                            mec = mec
                        )
                    }
                }
                // Only locally stored servers are written back to the saved session.
                val updateHomeServer = remember(context) {
                    { changed: Server ->
                        if (changed.origin == "local") {
                            // Each server with the changed id is replaced, and the result is read
                            // back and saved. Panel-origin servers are ignored here, because the
                            // HOME refresh rebuilds them from the panel.
                            setSession(sessionState, sessionValue(sessionState)?.let { loaded ->
                                loaded.copy(servers = loaded.servers.map { if (it.id == changed.id) changed else it })
                            })
                            sessionValue(sessionState)?.let { SessionStore.save(context, it) }
                            // The active server is updated only when it is the server that
                            // changed, so the catalog keeps its current selection otherwise.
                            if (activeServerValue(activeServerState)?.id == changed.id) {
                                setActiveServer(activeServerState, changed)
                            }
                        }
                    }
                }
                // Removal goes through onServerRemoved, which also deletes the server's cached
                // catalog.
                val removeHomeServer = remember(context) {
                    { removed: Server ->
                        onServerRemoved(context, sessionState, activeServerState, screenState, removed)
                    }
                }
                // A login from the HOME servers panel adds a credentials server to the existing
                // session through startHomeLogin.
                val loginCurrentServer = remember(scope, context) {
                    { profile: String, user: String, pass: String, update: (Boolean, String) -> Unit ->
                        startHomeLogin(
                            scope = scope,
                            context = context,
                            mec = mec,
                            sessionState = sessionState,
                            activeServerState = activeServerState,
                            screenState = screenState,
                            profile = profile,
                            user = user,
                            pass = pass,
                            update = update
                        )
                    }
                }
                val openHomeDownloads = remember { { openDownloads(Screen.HOME) } }
                // Writing the holder restarts the main flow effect, which switches HOME polling
                // between 2.5s and 10s.
                val changeServersPanelVisible = remember {
                    { visible: Boolean -> setServersPanelVisible(serversPanelVisibleState, visible) }
                }
                // Closing the panel also sends the device to activation if the session has
                // disappeared meanwhile.
                val closeServerPanel = remember(context) {
                    { closeServersPanel(context, serversPanelVisibleState, sessionState, screenState) }
                }
                // The catalog gets plain values plus callbacks. All session and screen changes it
                // causes go through the lambdas built above.
                HomeCatalogScreen(
                    activeServer = currentServer,
                    servers = servers,
                    mode = mode,
                    profile = profile,
                    onServerSelected = switchServer,
                    onServerChanged = updateHomeServer,
                    onServerRemoved = removeHomeServer,
                    onServerLoginRequested = loginCurrentServer,
                    onDownloadsRequested = openHomeDownloads,
                    onServersPanelVisibleChange = changeServersPanelVisible,
                    onServersPanelCloseRequested = closeServerPanel
                )
            }
            // Both actions lead away from OFFLINE: Downloads remembers OFFLINE for Back, and retry
            // goes straight to CHECKING without waiting for the restore effect.
            Screen.OFFLINE -> {
                val openOfflineDownloads = remember { { openDownloads(Screen.OFFLINE) } }
                val retryOffline = remember { { setScreen(screenState, Screen.CHECKING) } }
                OfflineScreen(openOfflineDownloads, retryOffline)
            }
            // The error text is the message written by the flow that failed.
            Screen.ERROR -> {
                val error = messageValue(messageState)
                val retryError = remember { { setScreen(screenState, Screen.CHECKING) } }
                val openErrorDownloads = remember { { openDownloads(Screen.ERROR) } }
                Centered { ErrorScreenContent(error, retryError, openErrorDownloads) }
            }
            // Retry from Downloads skips the return screen and re-runs the server check directly.
            Screen.DOWNLOADS -> {
                val retryDownloads = remember { { setScreen(screenState, Screen.CHECKING) } }
                val closeDownloads = remember(context) {
                    { onDownloadsBack(context, downloadReturnScreenState, screenState) }
                }
                // An empty message lets DownloadsScreen show its default text when there are no
                // downloads.
                DownloadsScreen(
                    message = "",
                    onRetry = retryDownloads,
                    onBack = closeDownloads
                )
            }
    }
}

/**
 * Launches loginFlow in the given scope, so the login is cancelled if that scope is cancelled.
 * update receives the busy flag and the message of each step.
 */
private fun startLogin(
    scope: CoroutineScope,
    context: Context,
    sessionState: MutableState<Session?>,
    screenState: MutableState<Screen>,
    mec: String,
    profile: String,
    user: String,
    pass: String,
    update: (Boolean, String) -> Unit
) {
    // loginFlow is handed the session and screen holders directly, together with the trimmed user
    // and the password from the form.
    scope.launch {
        loginFlow(
            update = update,
            context = context,
            mec = mec,
                user = user,
                pass = pass,
                sessionState = sessionState,
                screenState = screenState
            )
    }
}

// Panel servers are resolved in the background; other servers are selected directly and re-checked.
private fun chooseServer(
    scope: CoroutineScope,
    context: Context,
    messageState: MutableState<String>,
    sessionState: MutableState<Session?>,
    activeServerState: MutableState<Server?>,
    screenState: MutableState<Screen>,
    redirectNoticeState: MutableState<String?>,
    chosen: Server,
    mec: String
) {
    // Panel servers need a network lookup, so confirmFlow runs in a coroutine and sets the
    // session, server and screen itself.
    if (chosen.origin == "panel") {
        scope.launch {
            confirmFlow(
                context = context,
                chosen = chosen,
                mec = mec,
                messageState = messageState,
                sessionState = sessionState,
                activeServerState = activeServerState,
                screenState = screenState,
                redirectNoticeState = redirectNoticeState
            )
        }
    } else {
        // A panel server goes through the coroutine above; any other server is switched to here
        // without waiting.
        val currentSession = sessionValue(sessionState)
        if (currentSession != null) {
            // copy keeps every other session field and changes only lastServerId. The copy is
            // saved before the screen changes, so a restart reopens the same server.
            val selectedSession = currentSession.copy(lastServerId = chosen.id)
            setSession(sessionState, selectedSession)
            SessionStore.save(context, selectedSession)
        }
        // CHECKING reloads the saved session and probes lastServerId first, so the chosen server
        // is tried first. If it fails, another server takes over with a switch notice.
        setActiveServer(activeServerState, chosen)
        setScreen(screenState, Screen.CHECKING)
    }
}

// Adds a server with user and password to the current session (addServerFlow), from the servers panel.
private fun startHomeLogin(
    scope: CoroutineScope,
    context: Context,
    mec: String,
    sessionState: MutableState<Session?>,
    activeServerState: MutableState<Server?>,
    screenState: MutableState<Screen>,
    profile: String,
    user: String,
    pass: String,
    update: (Boolean, String) -> Unit
) {
    // The flow runs in ExtremeApp's scope, so leaving HOME does not cancel it but leaving the
    // app's composition does.
    scope.launch {
        addServerFlow(update, context, mec, user, pass, sessionState, activeServerState, screenState)
    }
}

// Drops a server from the saved session and its cached catalog. The active server removed moves to
// the next one through CHECKING; the last one removed clears the session and goes to activation.
private fun onServerRemoved(
    context: Context,
    sessionState: MutableState<Session?>,
    activeServerState: MutableState<Server?>,
    screenState: MutableState<Screen>,
    removed: Server
) {
    // The cached catalog is deleted first, even when no session is loaded.
    CatalogCache.delete(context, removed)
    val current = sessionState.value ?: return
    val remaining = current.servers.filter { it.id != removed.id }
    if (remaining.isEmpty()) {
        SessionStore.clear(context); sessionState.value = null; activeServerState.value = null
        screenState.value = Screen.ACTIVATION
        return
    }
    val activeRemoved = activeServerState.value?.id == removed.id
    // The last server id is kept only when the active server was not the one removed and the id is
    // still present. Example: [A, B, C] with B active and last, and B removed, leaves [A, C] with
    // last A; A becomes active and CHECKING probes it. Removing C instead changes nothing else.
    val lastId = current.lastServerId?.takeIf { id -> !activeRemoved && remaining.any { it.id == id } }
    val updated = current.copy(servers = remaining, lastServerId = lastId ?: remaining.first().id)
    sessionState.value = updated
    SessionStore.save(context, updated)
    if (activeRemoved) {
        activeServerState.value = remaining.first()
        screenState.value = Screen.CHECKING
    }
}

// Hides the servers panel; with no session left the device goes back to activation.
private fun closeServersPanel(
    context: Context,
    serversPanelVisibleState: MutableState<Boolean>,
    sessionState: MutableState<Session?>,
    screenState: MutableState<Screen>
) {
    // The panel is hidden first. Either a missing in-memory session or a missing saved one then
    // sends the device to activation, for example after the last server was removed while the
    // panel was open.
    serversPanelVisibleState.value = false
    if (sessionState.value == null || SessionStore.load(context) == null) screenState.value = Screen.ACTIVATION
}

// Back from Downloads returns to the screen it was opened from.
private fun onDownloadsBack(context: Context, downloadReturnScreenState: MutableState<Screen>, screenState: MutableState<Screen>) {
    // The return screen was chosen by openDownloads when Downloads opened.
    screenState.value = downloadReturnScreenState.value
}

/**
 * BoxWithConstraints provides the available height that ActivationScreenContent uses to pick its
 * layout.
 */
@Composable
private fun ActivationScreen(mec: String, status: String, onLogin: () -> Unit) {
    val context = LocalContext.current
    BoxWithConstraints(Modifier.fillMaxSize().background(Background)) {
        ActivationScreenContent(mec, status, context, onLogin)
    }
}

// Content of the activation screen: picks a compact row layout or a scrollable
// column layout from the available height.
@Composable
private fun BoxWithConstraintsScope.ActivationScreenContent(
    mec: String,
    status: String,
    context: Context,
    onLogin: () -> Unit
) {
    // Short screens (e.g. TV landscape) get the side-by-side layout
    val compact = maxHeight < 520.dp
    // Below 520dp of height the logo and the activation panel sit side by side. The weights 0.72
    // and 1.28 give them 36% and 64% of the width left after the 28dp gap.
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
            ActivationContent(mec, status, context, onLogin, Modifier.weight(1.28f), compact = true)
        }
    } else {
        // The tall layout scrolls vertically, so small screens with large fonts do not clip the
        // login button.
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
            // The panel is capped at 560dp wide so it does not stretch across tablets and TVs.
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


// Activation panel: shows the MEC code with a copy-to-clipboard button, the status line and the login button.
@Composable
private fun ActivationContent(
    mec: String,
    status: String,
    context: Context,
    onLogin: () -> Unit,
    modifier: Modifier,
    compact: Boolean,
) {
    // Card with the MEC, its copy button, the status line and the login button. compact shrinks
    // the padding, the font sizes and the spacers.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Panel)
                .padding(if (compact) 14.dp else 21.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("SEU MEC", color = Muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                mec,
                color = Color.White,
                fontSize = if (compact) 22.sp else 27.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(if (compact) 6.dp else 10.dp))
            // Remembered per context and MEC. The trailing Unit makes the lambda's type () ->
            // Unit, matching onClick. A null clipboard service copies nothing and shows no
            // feedback.
            val copyMec = remember(context, mec) {
                {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(ClipData.newPlainText("MEC", mec))
                    Unit
                }
            }
            OutlinedButton(
                onClick = copyMec,
                border = BorderStroke(1.dp, Red),
            ) {
                Text(
                    "COPIAR CÓDIGO",
                    color = Red,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
        // The status line shows the activation loop's latest message, such as the waiting text or
        // a panel error.
        Text(
            status,
            color = Red,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
        // Opens the LOGIN screen through the callback from extremeAppContent.
        FocusButton(
            "ACESSAR COM USUÁRIO E SENHA",
            onClick = onLogin,
        )
    }
}

/**
 * The red logo is drawn in a square of the given size. ContentScale.Fit keeps its aspect ratio.
 */
@Composable
internal fun Logo(size: Dp) {
    Image(
        painter = painterResource(id = R.drawable.logo_red),
        contentDescription = "Logo",
        modifier = Modifier
            .size(size),
        contentScale = ContentScale.Fit,
    )
}


/**
 * Spinner screen used for CHECKING. loading only toggles the progress indicator; the spacers
 * around it stay, so the layout does not jump.
 */
@Composable
private fun StatusScreen(title: String, message: String, loading: Boolean) {
    StatusBackdrop {
        Logo(100.dp)
        Spacer(Modifier.height(14.dp))
        Text(
            title,
            color = Color.White,
            fontSize = 25.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(18.dp))
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = Red
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            message,
            color = Color(0xFFD9D9DD),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Gradient backdrop that keeps content clear of system bars and cutouts. The content sits in a
 * rounded card at most 540dp wide that scrolls when too tall.
 */
@Composable
private fun StatusBackdrop(content: @Composable ColumnScope.() -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF301019), Background, Color(0xFF160C12))
                )
            )
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here: the first 24dp padding is a margin outside the card's
        // background and the second is padding inside it.
        Column(
            modifier = Modifier
                .widthIn(max = 540.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .background(Color(0xB315151A), RoundedCornerShape(24.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
    }
}

/**
 * The primary flag selects the RedDark fill; other buttons get a muted fill.
 */
@Composable
private fun OfflineAction(
    label: String,
    primary: Boolean,
    requester: FocusRequester? = null,
    action: () -> Unit
) {
    // Tracks focus so the border can mark the D-pad selection.
    var focused by remember { mutableStateOf(false) }
    // A focused button gets a 3dp white border; otherwise it gets a thin muted one. The button
    // fills up to 340dp and is at least 48dp tall.
    Button(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            // Attach the focus requester only when one is given.
            .let { modifier -> requester?.let { modifier.focusRequester(it) } ?: modifier }
            .onFocusChanged { focused = it.isFocused },
        onClick = action,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) RedDark else Color(0xFF241B20),
            contentColor = Color.White
        ),
        border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0xFF70404A))
    ) { Text(label, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}


// One download entry: a long press deletes a completed download, a click opens its series.
@Composable
fun DownloadRow(
    task: DownloadTask,
    onDelete: () -> Unit = {},
    onSeriesClick: (() -> Unit)? = null
) {
    // Every active state shares one label, but a non-blank error text replaces "Baixando…". A
    // failed task shows its error after "Falhou:".
    val status = when (task.status) {
        DownloadStatus.QUEUED -> "Na fila"
        DownloadStatus.DOWNLOADING, DownloadStatus.PREPARING, DownloadStatus.WAITING_STORAGE, DownloadStatus.COMPLETING ->
            task.error.ifBlank { "Baixando…" }
        DownloadStatus.PAUSED -> "Pausado"
        DownloadStatus.COMPLETED -> "Concluído"
        DownloadStatus.FAILED -> "Falhou: ${task.error}"
    }
    var focused by remember { mutableStateOf(false) }
    // Focus is tracked on the Surface to thicken and whiten its border.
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
        // The content is drawn by DownloadRowContent with the label computed above.
        DownloadRowContent(task, status)
    }
}


/**
 * Centered error layout with Spanish texts: the message in yellow, a connection hint, a Reintentar
 * button and a Mis descargas button.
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
                    containerColor = Red, contentColor = Color.Black),
            ) { Text("Reintentar") }
            Spacer(Modifier.width(12.dp))
            OutlinedButton(onClick = onDownloads) {
                Text("Mis descargas", color = Color.White)
            }
        }
    }

/**
 * Poster, title, status, progress bar, speed, time left and a per-status action icon for one
 * download.
 */
@Composable
private fun DownloadRowContent(task: DownloadTask, status: String) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Coil loads the poster from task.poster and crops it into an 86 by 112 dp rounded frame.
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
            // Progress is a percent, so it is divided by 100 to get the 0 to 1 fraction the
            // indicator expects.
            LinearProgressIndicator(
                progress = { task.progress / 100f },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = Red,
                trackColor = Color(0xFF414341),
            )
            if (task.speed > 0 && task.status == DownloadStatus.DOWNLOADING) {
                // Time left is bytes left divided by bytes per second, in whole seconds. Example:
                // total 500,000,000, downloaded 200,000,000 and speed 2,500,000 give 120 s, shown
                // as "2.5 MB/s • ~2 min 0 s". The decimal separator follows the default locale.
                val remaining = if (task.total > task.downloaded)
                    (task.total - task.downloaded) / task.speed else 0L
                val speed = "%.1f MB/s".format(task.speed / 1_000_000.0)
                val eta = if (task.total > 0) " • ~${remaining / 60} min ${remaining % 60} s" else ""
                Text("$speed$eta", color = Muted, fontSize = 12.sp)
            }
            // Progress is a whole percent, truncated, not rounded: 45.6% shows "45%". With no known
            // total, a placeholder replaces a misleading 0%.
            val pct = if (task.total > 0) "${task.progress}%" else "Preparando…"
            Text(pct, color = Red, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
        }
        Spacer(Modifier.width(8.dp))
        // Queued and paused tasks get resume, active ones get pause and failed ones get retry. A
        // completed task gets no icon; its deletion is the row's long press.
        when (task.status) {
            DownloadStatus.QUEUED, DownloadStatus.PAUSED ->
                IconButton(onClick = { DownloadStore.resume(task.id) }) { Icon(Icons.Filled.PlayArrow, "Reanudar") }
            DownloadStatus.DOWNLOADING, DownloadStatus.PREPARING, DownloadStatus.WAITING_STORAGE, DownloadStatus.COMPLETING ->
                IconButton(onClick = { DownloadStore.pause(task.id) }) { Icon(Icons.Filled.Pause, "Pausar") }
            DownloadStatus.FAILED ->
                IconButton(onClick = { DownloadStore.retry(task.id) }) { Icon(Icons.Filled.Refresh, "Reintentar") }
            DownloadStatus.COMPLETED -> {}
        }
    }
}

/**
 * Error content: the logo, the device id card, the failure message, a retry button and a button
 * that opens Downloads.
 */
@Composable
private fun ColumnScope.ErrorScreenContent(
    message: String,
    onRetry: () -> Unit,
    onDownloads: () -> Unit
) {
    Logo(size = 110.dp)
    DeviceMacCard()
    Spacer(Modifier.height(14.dp))
    Text(
        message,
        color = Color(0xFFFFB2B8),
        fontSize = 19.sp,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(20.dp))
    FocusButton("TENTAR NOVAMENTE", onRetry)
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        onClick = onDownloads,
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
    ) { Text("BAIXAR VPN PARA IB PRO READER") }
}

/**
 * Full-screen dark container. The column centres itself in the box, is capped at 700dp and
 * scrolls. The padding sits outside the scroll area.
 */
@Composable
private fun Centered(content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Background),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 700.dp)
                .fillMaxWidth()
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            content()
        }
    }
}

/**
 * Wide primary button, capped at 520dp and 54dp tall. When disabled it keeps a dim red fill, and
 * the white border appears only while focused.
 */
@Composable
internal fun FocusButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .height(54.dp)
            .onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        shape = RoundedCornerShape(13.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = RedDark,
            contentColor = Color.White,
            disabledContainerColor = Color(0xFF3A171C)
        ),
        // White outline marks the focused button (e.g. for D-pad navigation)
        border = if (focused) BorderStroke(3.dp, Color.White) else null
    ) {
        Text(text, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    }
}



/**
 * Single-line text field with red focus colours. password masks the input and asks for a password
 * keyboard.
 */
@Composable
internal fun AppField(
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
            focusedBorderColor = Red,
            focusedLabelColor = Red,
        ),
    )
}


@Synchronized
fun deviceMec(context: Context): String {
    // noBackupFilesDir is excluded from backups, so the stored id is not restored onto another
    // device.
    val stored = File(context.noBackupFilesDir, "device_mac_v1")
    runCatching { stored.readText().trim() }.getOrNull()
        ?.takeIf { it.matches(Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")) }
        ?.let { return it }

    // Derive a MAC-like identifier from ANDROID_ID, or from the device model
    // when ANDROID_ID is blank.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    // The seed is ANDROID_ID, or the manufacturer and model when ANDROID_ID is blank, in which
    // case devices of the same model get the same id.
    val seed = androidId.ifBlank { Build.MANUFACTURER + "-" + Build.MODEL }
    // The first 6 bytes of the SHA-256 digest are printed as uppercase hex pairs joined by colons,
    // 17 characters in all. Formatting a Byte with %02X yields two digits even for negative bytes,
    // so the result passes the format check on the next read.
    val mac = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        .take(6).joinToString(":") { "%02X".format(it) }

    // Only persist the value when it comes from ANDROID_ID; the model
    // fallback stays temporary.
    if (androidId.isNotBlank()) {
        // runCatching swallows write failures. The id is still returned, and a later call derives
        // the same value again from the same ANDROID_ID.
        runCatching {
            // AtomicFile writes to a temporary file and swaps it in on finishWrite, and failWrite
            // discards the partial file, so a crash mid-write never leaves a half-written id.
            val atomic = AtomicFile(stored)
            val out = atomic.startWrite()
            try {
                out.write(mac.toByteArray())
                atomic.finishWrite(out)
            } catch (error: Exception) {
                atomic.failWrite(out)
                throw error
            }
        }
    }
    return mac
}

/**
 * Screen shown without internet. It offers Downloads or a retry, and Back closes the activity
 * instead of going to another screen.
 */
@Composable
private fun OfflineScreen(onDownloads: () -> Unit, onRetry: () -> Unit) {
    val context = LocalContext.current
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
        // The Downloads button takes focus on first composition, so D-pad users can press OK
        // straight away.
        LaunchedEffect(Unit) { primary.requestFocus() }
        OfflineAction("ABRIR DOWNLOADS", primary = true, requester = primary, action = onDownloads)
        Spacer(Modifier.height(8.dp))
        OfflineAction("TENTAR CONECTAR", primary = false, requester = null, action = onRetry)
    }
}

// DeviceMacCard shows the device's MAC address in a card with a focusable copy-to-clipboard button.


@Composable
fun DeviceMacCard() {
    val context = LocalContext.current
    // Same id as the MEC sent to the panel, computed once for this card.
    val mac = remember { deviceMec(context) }
    var focused by remember { mutableStateOf(false) }

    // The card is capped at 520dp wide with a dark rounded background.
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .background(Color(0xFF20191D), RoundedCornerShape(14.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MAC DO APARELHO", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(
            mac,
            color = Color.White,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Botao focavel para copiar o MAC.
        Button(
            onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("MAC do aparelho", mac))
                Toast.makeText(context, "MAC copiado", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .onFocusChanged { focused = it.isFocused },
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RedDark,
                contentColor = Color.White,
            ),
            // Anel branco visivel quando o botao recebe o foco.
            border = if (focused) BorderStroke(3.dp, Color.White) else null,
        ) {
            Text("Copiar MAC", fontWeight = FontWeight.SemiBold)
        }
    }
}


// Shows the device MAC with a button that copies it to the clipboard.
@Composable
fun ServerMacFooter(buttonModifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Same id as deviceMec gives the panel, computed once per footer.
    val mac = remember { deviceMec(context) }
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The id text takes the remaining width, pushing the copy button to the end of the row.
        Text("MAC: $mac", modifier = Modifier.weight(1f), color = Muted, fontSize = 13.sp)
        // The caller's modifier is applied first, then the 48dp minimum height and the focus
        // tracking. A focused button gets a white border and white text.
        TextButton(
            onClick = {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(ClipData.newPlainText("MAC do aparelho", mac))
                Toast.makeText(context, "MAC copiado", Toast.LENGTH_SHORT).show()
            },
            modifier =
                buttonModifier
                    .heightIn(min = 48.dp)
                    .onFocusChanged { focused = it.isFocused },
            shape = RoundedCornerShape(8.dp),
            border = if (focused) BorderStroke(2.dp, Color.White) else null,
        ) {
            Text("COPIAR", color = if (focused) Color.White else Muted, fontSize = 12.sp)
        }
    }
}


/**
 * Login form. update lets the login flow drive the busy flag and the message. The form sends an
 * empty profile, the trimmed username and the password as typed.
 */
@Composable
private fun LoginScreen(mec: String, onBack: () -> Unit, onLogin: (String, String, String, (Boolean, String) -> Unit) -> Unit) {
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    // Callback handed to onLogin so it can report progress and result messages
    val update: (Boolean, String) -> Unit = remember { { busy: Boolean, text: String -> loading = busy; msg = text } }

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
                // While loading the message is white progress text; otherwise it is a pink error.
                Text(msg, Modifier.fillMaxWidth(), if (loading) Color.White else Color(0xFFFFA0A8), textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(14.dp))
            // The button is enabled only when not loading and both fields are non-blank, so a
            // double press cannot start two logins.
            FocusButton(if (loading) "AGUARDE..." else "LOGAR", { onLogin("", user.trim(), pass, update) }, !loading && user.isNotBlank() && pass.isNotBlank())
            TextButton(onBack, Modifier.fillMaxWidth()) { Text("INÍCIO", color = Muted, fontSize = 12.sp) }
        }

        Text("MEC: $mec", color = Muted, fontSize = 12.sp)
    }
}



// Lists movie and series downloads, polls connectivity and opens completed files in the offline player.
@Composable
private fun DownloadsScreen(message: String, onRetry: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // The store is initialized again here so the screen also works when opened before the root
    // effect has run.
    LaunchedEffect(Unit) { DownloadStore.initialize(context) }
    var connected by remember { mutableStateOf(hasInternet(context)) }
    // Rechecks connectivity every 1.5s to show or hide the offline banner. The loop ends when the
    // screen leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            connected = hasInternet(context)
            delay(1500)
        }
    }
    // The task list is read from DownloadStore on each composition, so status changes show up on
    // the next recomposition.
    val tasks = DownloadStore.tasks
    var offlineTask by remember { mutableStateOf<DownloadTask?>(null) }
    var offlineError by remember { mutableStateOf("") }
    var pendingDeleteTask by remember { mutableStateOf<DownloadTask?>(null) }
    // The offline player replaces the whole screen. This screen's BackHandler and dialogs are not
    // composed until the player's onBack clears the task.
    if (offlineTask != null) {
        OfflinePlayerScreen(task = offlineTask!!, onBack = { offlineTask = null })
        return
    }
    // Only completed tasks open. If their file is no longer on disk, an error dialog appears
    // instead of the player.
    fun openDownload(task: DownloadTask) {
        if (task.status != DownloadStatus.COMPLETED) return
        if (File(task.filePath).isFile) offlineTask = task
        else {
            offlineError = "Arquivo não encontrado no aparelho."
        }
    }
    var selectedSeriesTask by remember { mutableStateOf<DownloadTask?>(null) }
    // Back returns through onBack, the same path as the top-left button.
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Background).safeDrawingPadding()) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(12.dp)) { }
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 18.dp)) {
        Text("DOWNLOADS", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(start = 54.dp, top = 12.dp))
        if (!connected) Text("Modo offline • Seus conteúdos baixados continuam disponíveis", color = Muted, modifier = Modifier.padding(start = 54.dp, top = 8.dp))
        // Shown while any download is active.
        if (DownloadStore.hasActive()) Text("Aguarde este download terminar antes de abrir outro conteúdo para evitar imprevistos.", color = Color(0xFFFFC857), fontSize = 14.sp, modifier = Modifier.padding(start = 54.dp, top = 8.dp, bottom = 12.dp))
        if (tasks.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (message.isBlank()) "Nenhum conteúdo baixado ainda" else message, color = Muted, textAlign = TextAlign.Center)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tasks are split by isSeries inside the list builder, and each group gets a
                // header only when it is non-empty.
                val movieTasks = tasks.filter { !it.isSeries }
                val seriesTasks = tasks.filter { it.isSeries }
                if (movieTasks.isNotEmpty()) item { Text("Filmes e outros conteúdos", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)) }
                // Rows are keyed by task id, and each keeps its own FocusRequester across updates.
                items(movieTasks, key = { it.id }) { task ->
                    SettingItem(
                        task.title,
                        downloadStatusText(task),
                        focusRequester = remember(task.id) { FocusRequester() },
                        action =
                            when (task.status) {
                                // A tap opens a completed file, resumes a paused or failed task
                                // and pauses an active one. A queued task has no tap action, so
                                // its row is not clickable.
                                DownloadStatus.COMPLETED -> {
                                    { openDownload(task) }
                                }
                                DownloadStatus.PAUSED,
                                DownloadStatus.FAILED,
                                -> { { DownloadStore.resume(task.id) } }
                                DownloadStatus.PREPARING,
                                DownloadStatus.DOWNLOADING,
                                DownloadStatus.WAITING_STORAGE,
                                DownloadStatus.COMPLETING,
                                -> { { DownloadStore.pause(task.id) } }
                                else -> null
                            },
                        secondaryTitle =
                            when (task.status) {
                                // Completed, paused and failed tasks get a delete button. Only a
                                // completed task is confirmed in a dialog; the others are deleted
                                // at once.
                                DownloadStatus.COMPLETED -> "Excluir"
                                DownloadStatus.PAUSED,
                                DownloadStatus.FAILED,
                                -> "Excluir"
                                else -> null
                            },
                        secondaryAction =
                            when (task.status) {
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
                // Series rows open their details dialog on tap. Delete for a completed series
                // shows only on the row whose dialog is open.
                items(seriesTasks, key = { it.id }) { task ->
                    val expanded = selectedSeriesTask?.id == task.id
                    val anyExpanded = selectedSeriesTask != null
                    SettingItem(
                        task.title,
                        when (task.status) {
                            // Status lines for series: paused shows the percent, failed shows the
                            // detail after "Falhou", and active states show the description or "0%
                            // Preparando".
                            DownloadStatus.PAUSED -> "${task.progress}% Pausado"
                            DownloadStatus.FAILED -> "Falhou ${downloadStatusText(task).substringAfter("Falhou ")}"
                            DownloadStatus.PREPARING,
                            DownloadStatus.DOWNLOADING,
                            DownloadStatus.WAITING_STORAGE,
                            DownloadStatus.COMPLETING,
                            -> task.description.ifBlank { "0% Preparando" }
                            DownloadStatus.COMPLETED -> {
                                // Counts default when missing. For example, a completed task with
                                // zero seasons and episodes but progress 100 shows "1 Temp. • 1
                                // Eps.".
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
        // Deletion is confirmed first. If the store cannot delete the file, the error dialog below
        // reports it.
        if (pendingDeleteTask != null) {
            val taskToDelete = pendingDeleteTask!!
            AlertDialog(
                onDismissRequest = { pendingDeleteTask = null },
                title = { Text("Excluir download") },
                text = { Text("Excluir \u201c${taskToDelete.title}\u201d do aparelho e liberar espaço?") },
                confirmButton = { TextButton(onClick = {
                    if (!DownloadStore.deleteCompleted(taskToDelete.id)) offlineError = "Não foi possível excluir o arquivo. Tente novamente."
                    pendingDeleteTask = null
                }) { Text("Excluir") } },
                dismissButton = { TextButton(onClick = { pendingDeleteTask = null }) { Text("Cancelar") } }
            )
        }
        // One dialog serves missing files and failed deletions, and it closes by clearing the
        // text.
        if (offlineError.isNotBlank()) {
            AlertDialog(
                onDismissRequest = { offlineError = "" },
                title = { Text("Conteúdo indisponível") },
                text = { Text(offlineError) },
                confirmButton = { TextButton(onClick = { offlineError = "" }) { Text("OK") } }
            )
        }
        if (selectedSeriesTask != null) {
            // The dialog looks the task up again by id, so its status stays current. If the task
            // has gone, the remembered copy is used.
            val series = tasks.firstOrNull { it.id == selectedSeriesTask!!.id } ?: selectedSeriesTask!!
            // Watch is offered only for a completed episode and opens it through openDownload.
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

// A focusable row of the Downloads list: title, subtitle, a tap action and an optional second button.
@Composable
private fun SettingItem(
    title: String,
    subtitle: String,
    focusRequester: FocusRequester,
    action: (() -> Unit)?,
    secondaryTitle: String? = null,
    secondaryAction: (() -> Unit)? = null,
) {
    // Download list row. Focus and click live on the text column, but the border on the whole row
    // reflects that focus.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth()
            .background(Panel, RoundedCornerShape(14.dp))
            .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0xFF343836), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clickable is disabled when there is no action. The row can still take focus through
        // the requester.
        Column(
            Modifier.weight(1f)
                .focusRequester(focusRequester)
                .onFocusChanged { focused = it.isFocused }
                .clickable(enabled = action != null) { action?.invoke() }
        ) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Muted, fontSize = 13.sp)
        }
        // The second button appears only when both its label and its action are given.
        if (secondaryTitle != null && secondaryAction != null) {
            OutlinedButton(onClick = secondaryAction) { Text(secondaryTitle, color = Color.White) }
        }
    }
}

/**
 * Builds a download status line. detail is the text after the first '•' of the description, or the
 * whole description when there is no '•'. Example: "45% • 1.2 GB" gives the detail "1.2 GB", and a
 * paused task at 45% becomes "Pausado 45% 1.2 GB". The final trim removes the trailing space when
 * the detail is empty, so PREPARING with no description yields "Preparando".
 */
internal fun downloadStatusText(task: DownloadTask): String {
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
