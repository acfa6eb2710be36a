package com.galveza.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.galveza.app.data.PrefsStore
import com.galveza.stubs.StubServer
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

// One stand-in server per test JVM; the app's BASE_URL setting points at it before XtreamApi loads.
object Backend {
    val stub: StubServer by lazy { StubServer().start().also { System.setProperty("galveza.baseUrl", it.baseUrl) } }
}

// Starts MainActivity as the launcher does, with or without a stored session.
abstract class AppHarness {
    // Robolectric empties the main looper between tests. A Compose UI dispatch still queued then
    // stays marked as scheduled and never runs again in this JVM, and the next click never idles;
    // so each test, once the compose rule has closed, ends with the main looper run dry.
    @get:Rule(order = -2) val drainMainLooper = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        }
    }
    @get:Rule val compose = createEmptyComposeRule()
    val stub = Backend.stub
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = PrefsStore(context)

    fun launch(userId: String? = null, intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        prefs.setToken(userId?.let(stub::tokenFor))
        return ActivityScenario.launch(intent)
    }

    // Answers the photo picker that the last click opened with the given file.
    fun pickPhoto(scenario: ActivityScenario<MainActivity>, photo: File) = scenario.onActivity { a ->
        val picked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    fun waitText(text: String, timeout: Long = 15_000, substring: Boolean = true) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    // The last match is the bottom bar's tab where a filter chip shares its label.
    fun click(text: String, substring: Boolean = true, last: Boolean = false) {
        waitText(text, substring = substring)
        val nodes = compose.onAllNodesWithText(text, substring = substring)
        nodes[if (last) nodes.fetchSemanticsNodes().size - 1 else 0].performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle()
    }

    fun until(timeout: Long = 15_000, check: () -> Boolean) = compose.waitUntil(timeout) { check() }
}

fun ComposeTestRule.visibleText(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}
