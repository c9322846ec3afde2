/*
 * Checks the Retrofit client made by Network.build against StandInServer, a test rule whose access
 * tokens expire after 300 ms and whose web field records each request. SessionStore holds the
 * tokens the client sends, and the lambda passed to Network.build sets signedOut when the client
 * gives up on the session. auth() takes the next recorded request, in order, as its path and
 * Authorization header, so the asserts must follow the order of the calls.
 */
package com.calrobex.uchaguzi

import com.calrobex.uchaguzi.data.LoginRequest
import com.calrobex.uchaguzi.data.Network
import com.calrobex.uchaguzi.data.SessionStore
import com.calrobex.uchaguzi.stubs.StandInServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

/** AuthInterceptor's rules against the stand-in server, whose access tokens live 300 ms here. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @get:Rule val server = StandInServer(accessTtlMillis = 300)
    private val session = SessionStore(RuntimeEnvironment.getApplication())
    private var signedOut = false
    /**
     * Built on first use, inside a test, by which time the rule is running.
     */
    private val api by lazy { Network.build(session) { signedOut = true } }

    private fun auth() = server.web.takeRequest().let { it.path to it.getHeader("Authorization") }

    @Test fun tokenGoesToPrivatePathsOnlyAndAnExpiredOneIsRefreshedOnce() = runBlocking {
        server.addAspirant("0744000001", "1234", "Lucy Wambui")
        val login = api.login(LoginRequest("0744000001", "1234"))
        // Login only returns the tokens, so the test stores them in the session itself.
        session.access = login.accessToken; session.refresh = login.refreshToken
        api.settings()
        api.me()
        // Sleeps past the 300 ms lifetime, so the next me() goes out with an expired token.
        Thread.sleep(400)
        assertEquals("Lucy Wambui", api.me().aspirant?.fullName)
        assertNull(auth().second)                                    // login
        assertNull(auth().second)                                    // public settings
        assertEquals("Bearer ${login.accessToken}", auth().second)   // me
        assertEquals("Bearer ${login.accessToken}", auth().second)   // me, expired: 401
        // The refresh request carries no Authorization header.
        assertEquals("/v1/auth/refresh" to null, auth())
        assertEquals("Bearer ${session.access}", auth().second)      // retried with the new token
        // A refresh also hands out a new refresh token, and the client saves it.
        assertNotEquals(login.refreshToken, session.refresh)
        assertFalse(signedOut)
    }

    @Test fun aFailedRefreshSignsTheUserOut() = runBlocking {
        session.access = "stale"; session.refresh = "stale"
        // Both tokens are refused, so the refresh fails, me() throws and the user is signed out.
        assertTrue(runCatching { api.me() }.isFailure)
        assertTrue(signedOut)
        // Only two requests reach the server, because me() is not retried after a failed refresh.
        assertEquals(2, server.web.requestCount)   // me, refresh: no retry
    }

    @Test fun userMessageReadsTheDetailElseTheStatusElseBlamesTheConnection() {
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))
        // userMessage uses the JSON detail field, falls back to the status code when the body
        // isn't JSON, and blames the connection for an IOException.
        assertEquals("Invalid code", http(400, """{"detail": "Invalid code"}""").userMessage())
        assertEquals("Something went wrong (500).", http(500, "<html>oops</html>").userMessage())
        assertEquals("Cannot reach the server. Check your connection.", IOException("timeout").userMessage())
    }
}
