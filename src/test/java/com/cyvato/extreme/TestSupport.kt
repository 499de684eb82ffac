package com.cyvato.extreme

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.StubServer

/** The MEC that deviceMec gives under Robolectric (listed in stubs/data/panel.json). */
const val TEST_MEC = "AE:9E:EB:04:72:BF"

/**
 * Starts the stub servers on a free port with a copy of stubs/data, points the app's settings at
 * them and sets the device's network, before the app starts (use it as the outer rule).
 */
class StubRule(private val online: Boolean = true, private val edit: StubRule.() -> Unit = {}) : ExternalResource() {
    lateinit var server: StubServer
    lateinit var data: Path

    override fun before() {
        data = Files.createTempDirectory("stub-data")
        File("stubs/data").listFiles()!!.forEach { it.copyTo(data.resolve(it.name).toFile()) }
        System.setProperty("stub.quiet", "true")
        server = StubServer.start(0, data)
        System.setProperty("extreme.panel", server.base() + "/api.php")
        System.setProperty("extreme.guide", server.base() + "/guia_br")
        setNetwork(online)
        edit()
    }

    override fun after() = server.stop()

    /** Changes a data file of the running stub (it re-reads them on each request). */
    fun editData(name: String, change: (JSONObject) -> Unit) {
        val file = data.resolve(name).toFile()
        file.writeText(JSONObject(file.readText()).also(change).toString())
    }

    /** Lists the given server ids for the test device in the panel (none: not activated). */
    fun devicePanel(vararg ids: String) = editData("panel.json") {
        it.getJSONObject("devices").put(TEST_MEC, org.json.JSONArray(ids.toList()))
    }

    /** The panel's server [id] with its link on the running stub. */
    fun srv(id: String, origin: String = "panel"): Server {
        val s = JSONObject(data.resolve("panel.json").toFile().readText()).getJSONObject("servers").getJSONObject(id)
        return Server(id, s.getString("name"), s.getString("m3u").replace("{base}", server.base()), origin)
    }
}

/** Saves a session as an earlier run would have (before the app starts). */
fun saveSession(mode: String, vararg servers: Server, last: String? = servers.first().id) =
    SessionStore.save(ApplicationProvider.getApplicationContext(), Session(mode, "Perfil", servers.toList(), last))

internal fun savedSession() = SessionStore.load(ApplicationProvider.getApplicationContext())

/** Starts MainActivity as the launcher does; the test advances the app's clock itself. */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> {
    mainClock.autoAdvance = false
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it; mainClock.advanceTimeBy(100) }
}

/** Starts MainActivity through Robolectric's controller, closed with the test like launchApp's. */
fun startApp(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { c -> launched += AutoCloseable { c.pause().stop().destroy() } }

private val launched = mutableListOf<AutoCloseable>()

/**
 * Closes the activities the test started, as the innermost rule: a screen left running (a spinner,
 * a polling loop) would keep the compose rule from ever getting idle, in this test or a later one.
 */
class ClosesApps : ExternalResource() {
    override fun after() {
        launched.forEach { runCatching { it.close() } }
        launched.clear()
    }
}

/** Clicks the node with this text and lets the app draw the result. */
fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).performClick()
    mainClock.advanceTimeBy(100)
}

/** Advances the app's clock by [millis] in steps, network replies arriving meanwhile. */
fun ComposeTestRule.advance(millis: Long) {
    var left = millis
    advanceUntil(millis + 100) { (left <= 0).also { left -= 100 } }
}

/** Turns the device's network (an active network with internet) on or off. */
fun setNetwork(online: Boolean) {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val shadow = shadowOf(manager)
    shadow.setDefaultNetworkActive(online)
    if (online) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadow.setNetworkCapabilities(manager.activeNetwork, caps)
    }
}

/** Advances the app's clock in steps until the condition holds (network replies arrive meanwhile). */
fun ComposeTestRule.advanceUntil(maxMillis: Long = 30_000, condition: () -> Boolean) {
    var waited = 0L
    while (!condition()) {
        check(waited < maxMillis) { "condition not met after $maxMillis ms of app time" }
        mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
        waited += 100
    }
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** Advances until the text shows. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, maxMillis: Long = 30_000) =
    advanceUntil(maxMillis) { shows(text, substring) }

// ---- Helpers of the catalog and servers panel tests ----

/** Clicks the first node with this text (a tile's title may also show as its image's fallback). */
fun ComposeTestRule.tapFirst(text: String) {
    onAllNodesWithText(text)[0].performClick()
    mainClock.advanceTimeBy(100)
}

/** The player's VideoView on the app's screen, if one shows. */
fun ActivityScenario<MainActivity>.player(): android.widget.VideoView? {
    fun find(v: android.view.View): android.widget.VideoView? = v as? android.widget.VideoView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var found: android.widget.VideoView? = null
    onActivity { found = find(it.window.decorView) }
    return found
}

/** Sets fields of the stub's account [user] (iptv.json). */
fun StubRule.account(user: String, vararg fields: Pair<String, Any>) = editData("iptv.json") { root ->
    val accounts = root.getJSONArray("accounts")
    val account = (0 until accounts.length()).map { accounts.getJSONObject(it) }.single { it.getString("username") == user }
    fields.forEach { (k, v) -> account.put(k, v) }
}

/** The account field whose entries the stub merges into user_info. */
fun extra(vararg fields: Pair<String, Any>) = "extra" to JSONObject(fields.toMap())
