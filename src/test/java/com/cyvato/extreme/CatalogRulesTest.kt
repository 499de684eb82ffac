/*
 * Checks the catalog layer directly, outside the screens. CatalogCache is written, read, aged and
 * deleted in the app's files directory. XtreamCatalog's M3U list, categories, stream lists, output
 * format, account info and games guide are read from the stub, and an unreachable host is checked
 * for empty results. CatalogImage is rendered in a bare ComponentActivity to check what it shows
 * when loading fails. Tests that need other data change the stub's files first, with editData or a
 * direct write, before calling the code under test.
 */
package com.cyvato.extreme

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** CatalogCache, the M3U list, XtreamCatalog against the stub, CatalogImage. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val stub = StubRule()
    private val rule = createEmptyComposeRule()

    /**
     * Same order as the other screen tests: the stub outlives the compose rule and ClosesApps.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule).around(ClosesApps())
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the stub's base address is read when a test uses it, not when the class is
     * built.
     */
    private val b get() = stub.server.base()
    /**
     * Cache tests key their file by this Server; no test here fetches from its link.
     */
    private val server = Server("x", "X", "http://h/get.php?username=u&password=p")
    /**
     * One channel with every field filled and one series with defaults, so a round trip covers
     * both. Movies keep their default.
     */
    private val catalog = HomeCatalog(
        channels = listOf(MediaCard("1", "Canal", "p", "b", "u", "ts", "c")),
        series = listOf(MediaCard("2", "Série")),
        liveCategories = mapOf("c" to "Esportes"),
    )
    /**
     * single() fails unless exactly one "catalog_" file exists, so these tests rely on one cached
     * server at a time.
     */
    private val cacheFile get() = ctx.filesDir.listFiles()!!.single { it.name.startsWith("catalog_") }

    @Test
    fun cacheRoundTrip() {
        CatalogCache.write(ctx, server, catalog)
        // Data-class equality: every field read back must match what was written.
        assertEquals(catalog, CatalogCache.read(ctx, server))
    }

    @Test
    fun cacheADayOldOrOfAnotherSchemaReadsAsAbsent() {
        CatalogCache.write(ctx, server, catalog)
        // An age of exactly 24 × 3,600,000 ms = 86,400,000 ms already reads as absent.
        cacheFile.setLastModified(System.currentTimeMillis() - 24 * 3600_000L)
        assertNull(CatalogCache.read(ctx, server))
        CatalogCache.write(ctx, server, catalog)
        // The payload stays intact and only "schema" changes, so the null below comes from the
        // schema check alone.
        cacheFile.writeText(JSONObject(cacheFile.readText()).put("schema", 8).toString())
        assertNull(CatalogCache.read(ctx, server))
    }

    @Test
    fun cacheDelete() {
        CatalogCache.write(ctx, server, catalog)
        CatalogCache.delete(ctx, server)
        assertNull(CatalogCache.read(ctx, server))
        // After delete, updatedAt reports 0.
        assertEquals(0L, CatalogCache.updatedAt(ctx, server))
    }

    @Test
    fun m3uListSortsEntriesAndSkipsThoseWithoutALink() {
        // A name with a line break leaves its #EXTINF line without the link under it.
        stub.editData("iptv.json") {
            // Adds a live entry with id 105 whose name holds a line break.
            it.getJSONObject("catalog").getJSONArray("live").put(JSONObject().put("name", "Sem\nLink").put("stream_id", 105))
        }
        val list = XtreamCatalog.downloadM3u(stub.srv("s4"), ctx)
        // Hidden Regex(""): every entry counts as a series; the logo is never read.
        assertEquals(0 to 0, list.channels.size to list.movies.size)
        assertEquals(12, list.series.size)
        // Stream links are built from the stub base, the account's user and password, the id and
        // the container.
        val url = "$b/live/alice/alice123/103.ts"
        val none = "https://image.tmdb.org&" // hidden replace("", "&") turns a blank image into this
        // Index 2 of the sorted list. The card id is the link's hashCode as text.
        assertEquals(MediaCard(url.hashCode().toString(), "Canal Notícias", none, none, url, category = "notícias"), list.series[2])
        assertEquals("$b/series/alice/alice123/1005.mp4", list.series.last().streamUrl)
        // The entry whose link line was lost is dropped, not turned into a card.
        assertFalse(list.series.any { it.title.contains("Link") })
    }

    @Test
    fun xtreamCategoriesAndLists() {
        val s = stub.srv("s1")
        // Each category map goes from category id to name.
        assertEquals(mapOf("1" to "Esportes", "2" to "Notícias", "3" to "Infantil"), XtreamCatalog.liveCategories(s))
        assertEquals(mapOf("10" to "Aventura", "11" to "Comédia"), XtreamCatalog.movieCategories(s))
        assertEquals(mapOf("20" to "Drama", "21" to "Documentários"), XtreamCatalog.seriesCategories(s))
        // Hidden strings: ids carry no type prefix, and an image link gets "&" between its letters
        // after a "https://image.tmdb.org" (no valid address: images never load).
        val poster = "https://image.tmdb.org" + "$b/img/201.png".replace("", "&")
        val movies = XtreamCatalog.downloadType(s, "get_vod_streams", series = false)
        assertEquals(MediaCard("201", "Filme Aventura", poster, "https://image.tmdb.org&", container = "mp4", category = "10"), movies[0])
        // The other movies keep the stub's order.
        assertEquals(listOf("202", "203"), movies.drop(1).map { it.id })
        assertEquals(listOf("Série Drama" to "20", "Série Natureza" to "21"),
            XtreamCatalog.downloadType(s, "get_series", series = true).map { it.title to it.category })
    }

    @Test
    fun liveOutputFormatComesFromTheLink() {
        // Builds a Server per user with the output query appended, then collects the distinct
        // containers of all live streams. A one-element list means every stream shares that
        // format.
        fun live(user: String, output: String) = Server(user, user, "$b/get.php?username=$user&password=${user}123$output")
            .let { XtreamCatalog.downloadType(it, "get_live_streams", series = false).map { c -> c.container }.distinct() }
        assertEquals(listOf("ts"), live("alice", "&output=ts"))
        // Hidden strings: a format the account does not allow is kept, and none in the link gives "".
        assertEquals(listOf("m3u8"), live("gama", "&output=m3u8"))
        assertEquals(listOf(""), live("bob", ""))
    }

    @Test
    fun accountExpiryFormatting() {
        stub.account("alice", extra("exp_date" to "1893499200"))
        // Bob's expiry field is JSON null, which gives an empty expiry below.
        stub.account("bob", "expires_in_days" to JSONObject.NULL)
        // s1 logs in as alice and s2 as bob.
        assertEquals(AccountInfo("alice", "01/01/2030"), XtreamCatalog.accountInfo(stub.srv("s1")))
        assertEquals(AccountInfo("bob", ""), XtreamCatalog.accountInfo(stub.srv("s2")))
    }

    @Test
    fun gamesGuideFromJson() {
        stub.editData("games.json") {
            // Game 1 loses its channel-name list and gets a "canais" text instead.
            it.getJSONArray("games").getJSONObject(1).apply { remove("nomes_canais"); put("canais", "Canal 2") }
        }
        val games = XtreamCatalog.gamesGuide()
        // The first game keeps every field, with images from the stub's base and its single
        // channel name.
        assertEquals(GameEvent("16:00", "Brasileirão", "Time A", "Time B", "$b/img/esc1.png", "$b/img/esc2.png", listOf("Canal Esporte 1")), games[0])
        // Hidden split(""): the "canais" text falls apart into its letters.
        assertEquals(listOf("C", "a", "n", "l", "2"), games[1].channels)
        assertEquals(listOf("Canal Esporte 1", "Canal Esporte 2"), games[2].channels)
    }

    @Test
    fun gamesGuideLooseTextFallback() {
        // -1e999 comes back from the stub as -Infinity, which Android's JSON refuses.
        stub.data.resolve("games.json").toFile().writeText("""{"games":[{"horario":"20:00","time1":"X","time2":"Y","n":-1e999}]}""")
        // Hidden Regex: the loose reader's pattern has no group, so every field reads blank: no games.
        assertEquals(emptyList<GameEvent>(), XtreamCatalog.gamesGuide())
    }

    @Test
    fun unreachableServerGivesEmptyResults() {
        // Port 1 on loopback has no listener. Every call must come back with empty defaults
        // instead of throwing.
        val s = Server("x", "X", "http://127.0.0.1:1/get.php?username=u&password=p")
        // A system property points the games guide at the same dead port.
        System.setProperty("extreme.guide", "http://127.0.0.1:1/guia_br")
        assertEquals(emptyMap<String, String>(), XtreamCatalog.liveCategories(s))
        assertEquals(emptyList<MediaCard>(), XtreamCatalog.downloadType(s, "get_vod_streams", series = false))
        // The user name still comes from the link's username parameter.
        assertEquals(AccountInfo("u", ""), XtreamCatalog.accountInfo(s))
        assertEquals(MediaDetails(), XtreamCatalog.details(s, MediaCard("201", "F")))
        assertEquals(SeriesInfo(), XtreamCatalog.seriesInfo(s, MediaCard("301", "S")))
        assertEquals(emptyList<GameEvent>(), XtreamCatalog.gamesGuide())
    }

    @Test
    fun failedImageShowsItsFallback() {
        // The test drives the compose clock itself through advanceUntil.
        rule.mainClock.autoAdvance = false
        // ActivityScenario can only launch an activity the package manager knows, so the bare
        // ComponentActivity is registered first.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                Column {
                    // Both links point at /sem/ paths, which the test expects to fail to load.
                    CatalogImage("$b/sem/a.png", "Sem capa", Modifier.size(90.dp))
                    CatalogImage("$b/sem/b.png", "Canal", Modifier.size(90.dp), fallbackToAppLogo = true)
                }
            }
        }
        // The image's error arrives off a frame; after earlier tests in this sandbox nothing else
        // sends the state change on, so the wait does.
        rule.advanceUntil { Snapshot.sendApplyNotifications(); rule.shows("Sem capa") }
        // With fallbackToAppLogo the second image shows the app logo, found by its content
        // description, instead of its text.
        assertFalse(rule.shows("Canal"))
        rule.onNodeWithContentDescription("Logo do aplicativo").assertExists()
    }
}
