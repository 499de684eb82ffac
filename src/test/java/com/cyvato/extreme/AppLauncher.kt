package com.cyvato.extreme

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import java.nio.file.Paths
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.StubServer

/**
 * Starts the app as its users do, against the stub servers: the stub (stubs/data) on a free port,
 * then MainActivity under Robolectric with the network up, for -Dlaunch.seconds of app time,
 * printing the texts of each new screen and saving it as a PNG under target/launch/.
 * Not a test (the default run leaves it out): mvn test -Dtest=AppLauncher -Dlaunch.seconds=60
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class AppLauncher {
    private val stub = object : ExternalResource() {
        lateinit var server: StubServer
        override fun before() {
            server = StubServer.start(0, Paths.get("stubs/data"))
            System.setProperty("extreme.panel", server.base() + "/api.php")
            System.setProperty("extreme.guide", server.base() + "/guia_br")
            setNetwork(true)
        }
        override fun after() = server.stop()
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    @Test
    fun launch() {
        rule.mainClock.autoAdvance = false
        val seconds = System.getProperty("launch.seconds", "60").toLong()
        val dir = File("target/launch").apply { deleteRecursively(); mkdirs() }
        var last = ""
        var shots = 0
        var elapsed = 0L
        while (elapsed <= seconds * 1_000) {
            val texts = mutableListOf<String>()
            collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), texts)
            val screen = texts.joinToString(" | ")
            if (screen != last) {
                last = screen
                val root = rule.activity.window.decorView.rootView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File(dir, "screen-%02d.png".format(++shots))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("[%6.1f s] %s\n          %s".format(elapsed / 1000.0, file.path, screen))
            }
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(10)
            elapsed += 100
        }
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.children.forEach { collect(it, out) }
    }
}
