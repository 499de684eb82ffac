package com.cyvato.extreme

import android.Manifest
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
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

private const val API_BASE = "https://panel.example/api.php"

val Green = Color(0xFFE12B3C)
private val GreenDark = Color(0xFF9E1F2D)
private val Background = Color(0xFF070908)
private val Panel = Color(0xFF151917)
private val Muted = Color(0xFF9BA49F)

@Composable
fun ExtremeApp(downloadsRequest: Int = 0) {
    val context = LocalContext.current
    val mec = remember { deviceMec(context) }
    var session by remember { mutableStateOf(SessionStore.load(context)) }
    var screen by remember {
        mutableStateOf(
            if (!hasInternet(context)) Screen.OFFLINE
            else if (session == null) Screen.ACTIVATION
            else Screen.CHECKING
        )
    }
    var message by remember { mutableStateOf("Aguardando ativação...") }
    var activeServer by remember { mutableStateOf<Server?>(null) }
    var redirectNotice by remember { mutableStateOf("") }
    var downloadReturnScreen by remember { mutableStateOf(Screen.HOME) }
    var serversPanelVisible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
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

    // Every new downloadsRequest value opens Downloads from the current screen. A value of 0 only
    // initializes the store.
    LaunchedEffect(downloadsRequest) {
        DownloadStore.initialize(context)
        if (downloadsRequest > 0) openDownloads(screen)
    }

    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The flag is stored before the request is launched, so the notification permission is
    // requested at most once per install, whatever the answer.
    LaunchedEffect(DownloadStore.hasActive()) {
        if (DownloadStore.hasActive() && Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            val prefs = context.getSharedPreferences("download_ui", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("asked_notifications", false)) {
                prefs.edit().putBoolean("asked_notifications", true).apply()
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Em Início/Login/Ativação, só mostra a tela sem internet se a conexão
    // continuar ausente após 3s. Com o app fora de primeiro plano, apenas espera.
    LaunchedEffect(screen) {
        if (screen == Screen.HOME || screen == Screen.LOGIN || screen == Screen.ACTIVATION) {
            while (true) {
                val activity = context as? androidx.activity.ComponentActivity
                // Only a known activity that is not RESUMED pauses the check. A non-activity
                // context is treated as foreground.
                if (activity?.lifecycle?.currentState?.isAtLeast(
                        androidx.lifecycle.Lifecycle.State.RESUMED
                    ) == false
                ) {
                    delay(1_500)
                    continue
                }
                if (hasInternet(context)) {
                    delay(1_500)
                    continue
                }
                // Going offline needs two failed checks 3s apart. A single drop that recovers
                // within that window keeps the current screen.
                delay(3_000)
                if (!hasInternet(context)) break
                delay(1_500)
            }
            screen = Screen.OFFLINE
        }
    }

    // Na tela sem internet, espera a conexão se manter por 1s antes de voltar
    // à verificação dos servidores.
    LaunchedEffect(screen) {
        if (screen != Screen.OFFLINE) return@LaunchedEffect
        // Waits at least 1.5s on the offline screen before checking again.
        delay(1_500)
        while (true) {
            if (!hasInternet(context)) {
                delay(1_500)
                continue
            }
            // The connection must still be present 1s later before leaving the offline screen.
            delay(1_000)
            if (hasInternet(context)) break
            delay(1_500)
        }
        screen = Screen.CHECKING
    }

    // Fluxo de entrada: ativação, sincronização com o painel, teste dos servidores
    // e atualização periódica na tela inicial.
    LaunchedEffect(screen, serversPanelVisible) {
        // Consulta a ativação a cada 5s enquanto a tela de ativação estiver aberta.
        while (screen == Screen.ACTIVATION) {
            val result = withContext(Dispatchers.IO) { requestActivation(mec) }
            // Requiring a non-empty list keeps first() from throwing. Any other result polls again
            // after 5s.
            if (result.ok && result.servers.isNotEmpty()) {
                session = Session("panel", "Acesso pelo painel", result.servers, result.servers.first().id)
                SessionStore.save(context, session!!); screen = Screen.CHECKING; break
            } else {
                message = result.message.ifBlank { "Aguardando ativação..." }
                delay(5_000)
            }
        }
        if (screen == Screen.CHECKING) {
            // Sem internet, espera 3s antes de mostrar a tela offline.
            if (!hasInternet(context)) {
                delay(3_000)
            }
            if (!hasInternet(context)) { message = "Sem conexão com a internet"; screen = Screen.OFFLINE; return@LaunchedEffect }

            // The store is read again instead of using the state, so a session cleared in the
            // meantime sends the user back to activation.
            val current = SessionStore.load(context) ?: run { screen = Screen.ACTIVATION; return@LaunchedEffect }
            var working = current
            // A panel lookup is needed only when some servers come from the panel. Sessions with
            // only local servers skip straight to probing.
            if (working.mode == "panel" || working.mode == "mixed" || working.servers.any { it.origin == "panel" }) {
                message = "Sincronizando servidores do painel..."
                val panel = withContext(Dispatchers.IO) { fetchPanel(mec) }
                // Sem resposta do painel, a sessão salva continua no aparelho.
                if (!panel.reachable) {
                    session = null; activeServer = null
                    message = "Não foi possível validar o cadastro no painel. Tente novamente."
                    screen = if (hasInternet(context)) Screen.ERROR else Screen.OFFLINE
                    return@LaunchedEffect
                }
                val localServers = working.servers.filter { it.origin == "local" }
                // Panel servers come first, so merged.first() prefers a panel server when the last
                // one used is gone.
                val panelServers = if (panel.ok) panel.servers.map { it.copy(origin = "panel") } else emptyList()
                val merged = panelServers + localServers
                if (merged.isEmpty()) { SessionStore.clear(context); session = null; activeServer = null; screen = Screen.ACTIVATION; return@LaunchedEffect }
                working = working.copy(
                    servers = merged,
                    lastServerId = working.lastServerId?.takeIf { id -> merged.any { it.id == id } } ?: merged.first().id
                )
                SessionStore.save(context, working)
            }
            session = working
            var connected: Server? = null
            // O último servidor usado é testado primeiro.
            val ordered = working.servers.sortedBy { if (it.id == working.lastServerId) 0 else 1 }
            for (candidate in ordered) {
                message = "Testando ${candidate.name}..."
                if (withContext(Dispatchers.IO) { probeServer(candidate) }) { connected = candidate; break }
            }
            val primary = connected ?: run { message = "Os servidores estão indisponíveis no momento."; screen = Screen.ERROR; return@LaunchedEffect }

            // Um aviso pendente do atualizador do painel tem prioridade sobre o
            // aviso de troca automática de servidor.
            val originalPrimary = ordered.firstOrNull()
            val switchNotice = redirectNotice.ifBlank {
                if (originalPrimary != null && originalPrimary.id != primary.id) {
                    "${originalPrimary.name} está indisponível. Transferindo para ${primary.name}..."
                } else ""
            }
            if (switchNotice.isNotBlank()) {
                message = switchNotice
                redirectNotice = ""
                // Keeps the notice visible long enough to read before HOME replaces it.
                delay(2_800)
            }

            activeServer = primary
            // Only a server that passed the probe is stored as the last one used.
            val finalSession = working.copy(lastServerId = primary.id)
            session = finalSession
            SessionStore.save(context, finalSession)
            message = "${primary.name} pronto ✅"
            delay(1_100)
            screen = Screen.HOME
        }

        // Na tela inicial, atualiza periodicamente os servidores do painel.
        while (screen == Screen.HOME) {
            val currentSession = session ?: break
            val needsPanelRefresh = currentSession.mode == "panel" || currentSession.mode == "mixed" || currentSession.servers.any { it.origin == "panel" }
            if ((serversPanelVisible || needsPanelRefresh)) {
                val panelResult = withContext(Dispatchers.IO) { fetchPanel(mec) }
                // Se o painel não responder, mantém a sessão e os servidores já carregados.
                if (panelResult.reachable) {
                    val localServers = currentSession.servers.filter { it.origin == "local" }
                    val panelServers = if (panelResult.ok) panelResult.servers.map { it.copy(origin = "panel") } else emptyList()
                    val merged = panelServers + localServers
                    // Only id, name, m3u and origin are compared, so a change in any other Server
                    // field never triggers a save or a reconnect.
                    val oldSignature = currentSession.servers.joinToString("|") { "${it.id}:${it.name}:${it.m3u}:${it.origin}" }
                    val newSignature = merged.joinToString("|") { "${it.id}:${it.name}:${it.m3u}:${it.origin}" }
                    if (oldSignature != newSignature) {
                        val oldActive = activeServer
                        val updatedActive = oldActive?.let { active -> merged.firstOrNull { it.id == active.id } }
                        // An empty merged list means there is no access left, so the session is
                        // wiped and activation starts again.
                        if (merged.isEmpty()) {
                            SessionStore.clear(context); session = null; activeServer = null; screen = Screen.ACTIVATION; break
                        }
                        val nextPrimary = updatedActive ?: merged.first()
                        val newSession = currentSession.copy(
                            mode = when {
                                // The mode follows which origins remain. A session with only local
                                // servers becomes "credentials" and stops the periodic panel
                                // refresh unless the servers panel is open.
                                panelServers.isNotEmpty() && localServers.isNotEmpty() -> "mixed"
                                panelServers.isNotEmpty() -> "panel"
                                else -> "credentials"
                            },
                            servers = merged,
                            lastServerId = nextPrimary.id
                        )
                        session = newSession
                        SessionStore.save(context, newSession)
                        // When the active server is gone from the panel, the notice stays in
                        // redirectNotice and is shown by the CHECKING pass, which takes priority
                        // over its own switch message.
                        if (oldActive != null && updatedActive == null) {
                            redirectNotice = "${oldActive.name} foi removido do painel. Transferindo para ${nextPrimary.name}..."
                            activeServer = nextPrimary
                            screen = Screen.CHECKING
                            break
                        }
                        // A changed m3u on the still-present active server forces a new probe
                        // through CHECKING.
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

    Surface(modifier = Modifier.fillMaxSize(), color = Background) {
        when (screen) {
            Screen.ACTIVATION -> StartupScreen(mec, onSuccess = { result ->
                val next = Session("panel", "Acesso pelo painel", result.servers, result.servers.first().id)
                SessionStore.save(context, next); session = next; screen = Screen.CHECKING
            })

            Screen.CHECKING -> CheckingScreen(message)
            Screen.DOWNLOADS -> DownloadScreen(
                onClose = {
                    screen = downloadReturnScreen
                    scope.launch {
                        // Items are marked seen only after the return screen has had time to show.
                        delay(650)
                        DownloadStore.markAllSeen()
                    }
                },
                onSetupServer = screen
            )
            Screen.OFFLINE -> StatusScreen(
                icon = "📶", title = "Sem conexão com a internet",
                text = "Conecte Wi-Fi ou dados móveis para usar o app.",
                detail = "Baixados ficam guardados localmente e continuam acessíveis offline.",
                onDownloads = { openDownloads(Screen.OFFLINE) },
                detailAnnotated = AnnotatedString.Builder().apply {
                    append("Baixados ficam guardados localmente e continuam acessíveis ")
                    val start = length
                    append("offline")
                    addStyle(
                        SpanStyle(
                            color = Green,
                            fontWeight = FontWeight.Bold
                        ),
                        start,
                        length
                    )
                    append(".")
                }.toAnnotatedString(),
                actions = {
                Button(onClick = {
                    scope.launch {
                        // Retrying does nothing while the device still reports no internet.
                        if (hasInternet(context)) {
                            message = "Testando conexão..."
                            screen = Screen.CHECKING
                        }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.Black)) { Text("Tentar novamente", fontWeight = FontWeight.Bold) }
            })
            Screen.ERROR -> StatusScreen("⚠️", "Os servidores estão indisponíveis", "Não foi possível conectar aos servidores do acesso no momento.", "Tente novamente. Downloads locais podem ser abertos em Baixados.", onDownloads = { openDownloads(Screen.ERROR) }, actions = { Button(onClick = { screen = Screen.CHECKING }, colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.Black)) { Text("Tentar novamente", fontWeight = FontWeight.Bold) } })
            Screen.LOGIN -> LoginScreen { result ->
                val next = Session("credentials", "Acesso rápido", result.servers, result.servers.first().id)
                SessionStore.save(context, next); session = next; screen = Screen.CHECKING
            }
            else -> HomeScreen(session, activeServer, redirectNotice, serversPanelVisible, onServersPanelVisibleChange = { visible ->
                serversPanelVisible = visible
            }, onDownloads = { openDownloads(Screen.HOME) }, onConnect = { clicked ->
                redirectNotice = ""
                if (clicked != null) {
                    // The clicked server is saved as the last one used before the probe runs, so
                    // it is tried first next time even if this probe fails.
                    activeServer = clicked; session = session?.copy(lastServerId = clicked.id); session?.let { SessionStore.save(context, it) }
                    val server = clicked
                    scope.launch {
                        screen = Screen.CHECKING
                        message = "Testando ${server.name}..."
                        if (withContext(Dispatchers.IO) { probeServer(server) }) {
                            activeServer = server; screen = Screen.HOME
                        } else {
                            activeServer = null; message = "Não foi possível conectar a ${server.name}."; screen = Screen.ERROR
                        }
                    }
                }
            }, onLogout = {
                SessionStore.clear(context); session = null; activeServer = null; screen = Screen.ACTIVATION
            })
        }
    }
}

private fun hasInternet(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, counts as offline. Only
    // NET_CAPABILITY_INTERNET is checked, not whether the network is validated.
    val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * ok means at least one usable server came back. reachable is false only when the request or the
 * parsing threw.
 */
class ApiResult(val ok: Boolean, val servers: List<Server>, val message: String, val reachable: Boolean = true)

private fun deviceMec(context: Context): String {
    /**
     * Derived from the device model alone, so devices of the same model send the same value.
     */
    val raw = ("ANDROID-" + (Build.MODEL.orEmpty())).trim()
    return raw.ifBlank { "ANDROID" }
}

private fun fetchPanel(mec: String): ApiResult {
    return try {
        val connection = (URL("$API_BASE?action=lookup").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 8_000; setRequestProperty("X-MEC", mec)
        }
        // A non-2xx reply makes inputStream throw an IOException, which is reported as an
        // unreachable panel.
        val servers = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            .optJSONArray("servers")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
            .mapNotNull {
                // A missing "m3u", "name" or "id" field throws inside this mapping, and the whole
                // lookup is reported as unreadable rather than skipping that one entry.
                val m3u = it.getString("m3u").trim()
                val name = it.getString("name").ifBlank { "Servidor" }.trim()
                // Entries whose text contains these marker strings, or whose name or link is
                // empty, are dropped.
                if (m3u.isEmpty() || m3u.contains("COLE O M3U") || name.isEmpty() || name.contains("NOME DO SERVIDOR") || name.contains("COLE O NOME")) null else Server(it.getString("id"), name, m3u, "panel")
            }
        // A reachable panel that lists no usable server yields ok=false with reachable left true.
        if (servers.isNotEmpty()) ApiResult(true, servers, "") else ApiResult(false, emptyList(), "Nenhum acesso pendente")
    } catch (error: IOException) {
        ApiResult(false, emptyList(), "Não foi possível conectar ao painel", reachable = false)
    } catch (_: Exception) {
        ApiResult(false, emptyList(), "Não foi possível ler o painel", reachable = false)
    }
}

private fun requestActivation(mec: String): ApiResult {
    return try {
        val activationConnection = (URL(API_BASE).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 8_000
            doOutput = true; setRequestProperty("Content-Type", "application/json")
        }
        activationConnection.outputStream.use { it.write(JSONObject().put("mec", mec).toString().toByteArray()) }
        // Any status other than 200 keeps reachable=true, so the activation loop keeps polling.
        if (activationConnection.responseCode == HttpURLConnection.HTTP_OK) {
            // A successful POST is followed by the same lookup used for syncing, so activation and
            // sync share one server list format.
            fetchPanel(mec)
        } else {
            ApiResult(false, emptyList(), "Verifique a ativa\u00e7\u00e3o e tente novamente")
        }
    } catch (error: IOException) {
        ApiResult(false, emptyList(), "Não foi possível conectar ao painel", reachable = false)
    } catch (_: Exception) {
        ApiResult(false, emptyList(), "Não foi possível validar a ativação", reachable = false)
    }
}

private fun probeServer(server: Server?): Boolean {
    val m3u = server?.m3u ?: return false
    return try {
        // Unescapes "\/" left over from JSON-encoded links before parsing.
        val raw = m3u.trim().replace("\\/", "/")
        val (parseUrl, user, pass) = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) {
            val uri = Uri.parse(raw)
            val path = uri.path?.lowercase(Locale.ROOT)?.trimEnd('/').orEmpty()
            val fst = uri.getQueryParameter("username")
            val sec = uri.getQueryParameter("password")
            if (!fst.isNullOrBlank() && !sec.isNullOrBlank()) {
                val root = uri.buildUpon().clearQuery().encodedPath("/").build().toString().trimEnd('/')
                Triple("$root/player_api.php?username=$fst&password=$sec", fst, sec)
            } else {
                if (path.endsWith("/get.php") || path.endsWith("/player_api.php")) {
                    val segments = uri.pathSegments
                    // Handles the path form "/get.php/<user>/<pass>". Any other get.php or
                    // player_api.php path gives a blank URL and the probe fails.
                    if (segments.size >= 3 && (segments[0].equals("get.php", true) || segments[0].equals("player_api.php", true))) {
                        val root = uri.buildUpon().path("/").clearQuery().build().toString().trimEnd('/')
                        Triple("$root/player_api.php?username=${segments[1]}&password=${segments[2]}", segments[1], segments[2])
                    } else Triple("", "", "")
                } else Triple(raw, "", "")
            }
        } else {
            // The "<url>:<user>:<pass>" form. The limit of 3 keeps any further colons inside the
            // password.
            val parts = raw.split(':', limit = 3)
            if (parts.size != 3 || !parts[0].startsWith("http", true)) return false
            // If OkHttp cannot parse the first part, the raw text without trailing slashes is used
            // as the root.
            val root = parts[0].toHttpUrlOrNull()?.newBuilder()?.encodedPath("/")?.build()?.toString()?.trimEnd('/') ?: parts[0].trimEnd('/')
            Triple("$root/player_api.php?username=${parts[1]}&password=${parts[2]}", parts[1], parts[2])
        }
        if (parseUrl.isBlank()) return false
        // A URL that already contains action=get_live is accepted without any request. Every other
        // URL gets a live GET below.
        if (parseUrl.contains("action=get_live") || !raw.startsWith("http", true)) return true
        val connection = URL(parseUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so a 3xx reply counts as reachable through the 200..399
        // range.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "*/*")
        if (connection.responseCode !in 200..399) return false
        val body = runCatching {
            connection.inputStream.bufferedReader().use { it.readText() }
        }.getOrDefault("")
        if (body.isNotBlank()) {
            // A 2xx or 3xx reply still fails the probe when the body matches this suspension
            // wording.
            val looksLikePanelSuspension = Regex("conta.{0,16}suspensa|suspensa\\s*/\\s*bloqueada|perdeu o\\s*acesso|fatura", setOf(RegexOption.IGNORE_CASE)).containsMatchIn(body)
            if (looksLikePanelSuspension) return false
            // Without credentials, any non-blank body counts as a working server.
            if (user.isBlank() || pass.isBlank()) return true
            val parsed = runCatching { JSONObject(body) }.getOrNull()
            val userInfo = parsed?.optJSONObject("user_info")
            if (userInfo != null || body.contains("user_info")) {
                val blocked = listOf("is_blocked", "is_suspended", "is_disabled", "suspended", "blocked", "disabled", "expired", "expire")
                if (blocked.any { field ->
                        val value = userInfo?.optString(field, "") ?: body.substringAfter(field, "").substringBefore(",")
                        val normalizedValue = value.lowercase(Locale.ROOT).trim()
                        // Expiry fields holding 9 to 14 digits are read as Unix seconds and fail
                        // the probe when they are not after now. For example, 1000000000 is in the
                        // past, so the server is rejected. Every other listed field blocks unless
                        // its value is "0", "false", "null" or empty.
                        if (field.contains("expire") && normalizedValue.matches(Regex("^[0-9]{9,14}$")))
                            (normalizedValue.toLongOrNull() ?: 0L) <= (System.currentTimeMillis() / 1_000L)
                        else normalizedValue !in setOf("0", "false", "", "null")
                    }
                ) return false
            }
            return true
        }
        return true
    } catch (_: Exception) {
        false
    }
}
