package com.calrobex.uchaguzi

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.calrobex.uchaguzi.data.RegisterDraftStore
import com.calrobex.uchaguzi.data.SessionStore
import com.calrobex.uchaguzi.stubs.StandInKeyStore
import com.calrobex.uchaguzi.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The app started from MainActivity against the stand-in server, driven as a user drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
abstract class AppTest {
    // DataStore keeps its values in memory for the whole run: each test starts signed out, with no draft.
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() = runBlocking {
            StandInKeyStore.install()
            val ctx = RuntimeEnvironment.getApplication()
            SessionStore(ctx).run { clear(); forgetCredentials() }
            RegisterDraftStore(ctx).clear()
        }
    }
    @get:Rule(order = 1) val server = StandInServer()
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    val vm get() = ViewModelProvider(app.activity)[AppViewModel::class.java]

    /** Lets the app run (network replies, recompositions) until [done], for 15 s at most. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            app.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; state ${vm.state.value}" }
            Thread.sleep(30)
        }
    }

    fun waitFor(text: String, substring: Boolean = false) =
        until(text) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(text: String) = until("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    // Scrolled into view first where the screen scrolls.
    fun type(field: String, text: String) = app.onNodeWithText(field).apply { runCatching { performScrollTo() } }.performTextReplacement(text)

    fun click(text: String) = app.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

    fun signIn(phone: String, pin: String) {
        type("Phone", phone); type("PIN", pin); click("Sign in")
    }

    /** Signs in from the first screen as [phone] (PIN 1234) and waits for the portal to show [name]. */
    fun openPortal(phone: String, name: String) {
        waitFor("Sign in"); signIn(phone, "1234"); waitFor(name)
    }

    /** The six-digit code the server last texted to [phone]. */
    fun code(phone: String) = server.lastSms(phone).takeLast(6)
}
