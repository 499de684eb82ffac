package com.cyvato.extreme

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Small accessors for the MutableState holders. Each is a plain read or write of value, which
 * triggers recomposition where that state is read.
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
    val state = screenValue(screenState)
    when (state) {
            Screen.ACTIVATION -> {
                val status = messageValue(messageState)
                // These remember calls have no keys because they capture only the state holders
                // passed in, so the same lambda is reused across recompositions.
                val openLogin = remember { { setScreen(screenState, Screen.LOGIN) } }
                ActivationScreen(mec, status, openLogin)
            }

            Screen.LOGIN -> {
                val back = remember { { setScreen(screenState, Screen.ACTIVATION) } }
                // Rebuilt when scope or context changes, so the login coroutine always launches in
                // the current scope.
                val doLogin = remember(scope, context) {
                    { profile: String, user: String, pass: String, updateConfig: (String, String) -> String? ->
                        startLogin(
                            scope = scope,
                            context = context,
                            setSession = { setSession(sessionState, it) },
                            setScreen = { setScreen(screenState, it) },
                            mec = mec,
                            profile = profile,
                            user = user,
                            pass = pass,
                            updateConfig = updateConfig
                        )
                    }
                }
                LoginScreen(mec, back, doLogin)
            }

            Screen.CHECKING -> StatusScreen("Verificando servidores", messageValue(messageState), true)
            Screen.HOME -> {
                val currentServer = activeServerValue(activeServerState)
                val loadedSession = sessionValue(sessionState)
                // A missing session shows an empty server list and empty mode and profile rather
                // than failing.
                val servers = loadedSession?.servers.orEmpty()
                val mode = loadedSession?.mode.orEmpty()
                val profile = loadedSession?.profile.orEmpty()
                val switchServer = remember(scope, context) {
                    { chosen: Server ->
                        chooseServer(
                            scope = scope,
                            context = context,
                            setMessage = { setMessage(messageState, it) },
                            getSession = { sessionValue(sessionState) },
                            setSession = { setSession(sessionState, it) },
                            setActiveServer = { setActiveServer(activeServerState, it) },
                            setScreen = { setScreen(screenState, it) },
                            setRedirectNotice = { setRedirectNotice(redirectNoticeState, it) },
                            chosen = chosen,
                            mec = mec
                        )
                    }
                }
                // Only locally stored servers are written back to the saved session.
                val updateHomeServer = remember(context) {
                    { changed: Server ->
                        if (changed.origin == "local") {
                            // When no session is loaded this stays null. Only the server with the
                            // same id is replaced, and an unknown id leaves the list unchanged.
                            setSession(sessionState, sessionValue(sessionState)?.let { loaded ->
                                loaded.copy(servers = loaded.servers.map { if (it.id == changed.id) changed else it })
                            })
                            // Reads the session back after the update so the stored copy includes
                            // the edited server. Nothing is saved when there is no session.
                            sessionValue(sessionState)?.let { SessionStore.save(context, it) }
                            // The active server is a separate object, so it is swapped only if it
                            // is the one edited. This keeps the header in step with the list.
                            if (activeServerValue(activeServerState)?.id == changed.id) {
                                setActiveServer(activeServerState, changed)
                            }
                        }
                    }
                }
                val removeHomeServer = remember(context) {
                    { removed: Server ->
                        onServerRemoved(context, sessionState, activeServerState, screenState, removed)
                    }
                }
                val loginCurrentServer = remember(scope, context) {
                    { profile: String, user: String, pass: String, updateConfig: (String, String) -> String? ->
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
                            updateConfig = updateConfig
                        )
                    }
                }
                // Each screen passes itself to openDownloads (HOME here, OFFLINE and ERROR below),
                // which lets the downloads view return to where it was opened.
                val openHomeDownloads = remember { { openDownloads(Screen.HOME) } }
                val changeServersPanelVisible = remember {
                    { visible: Boolean -> setServersPanelVisible(serversPanelVisibleState, visible) }
                }
                val closeServerPanel = remember(context) {
                    { closeServersPanel(context, serversPanelVisibleState, sessionState, screenState) }
                }
                HomeCatalogScreen(
                    activeServer = currentServer,
                    servers = servers,
                    mode = mode,
                    profile = profile,
                    onServerSelected = switchServer,
                    onServerChanged = updateHomeServer,
                    onServerRemoved = removeHomeServer,
                    onServerLoginRequested = loginCurrentServer,
                    onRetryDownloadsRequested = openHomeDownloads,
                    onServersPanelVisibleChange = changeServersPanelVisible,
                    onServersPanelCloseRequested = closeServerPanel
                )
            }
            Screen.OFFLINE -> {
                val openHomeDownloads = remember { { openDownloads(Screen.OFFLINE) } }
                // Retrying always goes through CHECKING rather than straight back to HOME.
                val retryOffline = remember { { setScreen(screenState, Screen.CHECKING) } }
                OfflineScreen(openHomeDownloads, retryOffline)
            }
            Screen.ERROR -> {
                val error = messageValue(messageState)
                val retryError = remember { { setScreen(screenState, Screen.CHECKING) } }
                val openErrorDownloads = remember { { openDownloads(Screen.ERROR) } }
                ErrorScreen(error, retryError, openErrorDownloads)
            }
            Screen.DOWNLOADS -> {
                val retryDownloads = remember { { setScreen(screenState, Screen.CHECKING) } }
                val closeDownloads = remember(context) {
                    { onDownloadsBack(context, downloadReturnScreenState, screenState) }
                }
                // The downloads screen is always shown here with an empty message.
                DownloadsScreen(
                    message = "",
                    onRetry = retryDownloads,
                    onBack = closeDownloads
                )
            }
    }
}

/**
 * Launches performLogin in the given scope, so the login is cancelled if that scope is cancelled.
 * updateConfig receives the local profile and device values.
 */
private fun startLogin(
    scope: CoroutineScope,
    context: Context,
    setSession: (Session) -> Unit,
    setScreen: (Screen) -> Unit,
    mec: String,
    profile: String,
    user: String,
    pass: String,
    updateConfig: (String, String) -> String?
) {
    scope.launch {
        performLogin(
            upsertLocal = { localProfile, device ->
                updateConfig(localProfile, device)
            },
            context = context,
            mec = mec,
                username = user,
                password = pass,
                setSession = setSession,
                setScreen = setScreen
            )
    }
}

// Panel servers are resolved in the background; other servers are selected directly and re-checked.
private fun chooseServer(
    scope: CoroutineScope,
    context: Context,
    setMessage: (String) -> Unit,
    getSession: () -> Session?,
    setSession: (Session) -> Unit,
    setActiveServer: (Server) -> Unit,
    setScreen: (Screen) -> Unit,
    setRedirectNotice: (String?) -> Unit,
    chosen: Server,
    mec: String
) {
    // Panel servers need a network lookup, so selectPanelServer runs in a coroutine and sets the
    // session, server and screen itself.
    if (chosen.origin == "panel") {
        scope.launch {
            selectPanelServer(
                context = context,
                chosen = chosen,
                mec = mec,
                setMessage = setMessage,
                setSession = setSession,
                setActiveServer = setActiveServer,
                setScreen = setScreen,
                setRedirectNotice = setRedirectNotice
            )
        }
    } else {
        // With no loaded session the choice is not persisted, but the server is still made active
        // and checked below.
        val currentSession = getSession()
        if (currentSession != null) {
            // copy keeps every other session field and changes only selectedServerId. The copy is
            // saved before the screen changes, so a restart reopens the same server.
            val selectedSession = currentSession.copy(selectedServerId = chosen.id)
            setSession(selectedSession)
            SessionStore.save(context, selectedSession)
        }
        setActiveServer(chosen)
        // The active server is set before switching to CHECKING, so that screen starts with the
        // chosen server already in state.
        setScreen(Screen.CHECKING)
    }
}
