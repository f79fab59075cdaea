/*
 * Drives Drop's device sign-in flow and sign-out against a LocalServer routed by path. The start
 * reply is the mutable start pair, each poll pops the next queued body from polls, and session
 * deletion answers 204 with no body. Tests collect signIn() into a list to see every SignInState
 * it emits, then check the session in DropStore and the signedInAs flow.
 */
package com.r0adkll.drop

import com.r0adkll.drop.LocalServer.Call
import kotlin.time.Instant
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Poll bodies are used in the order queued. removeFirst throws inside the server handler if a
     * flow polls more times than bodies were queued.
     */
    private val polls = ArrayDeque<String>()
    private var start = 200 to """{"signInId":"s1","userCode":"AB-12","verificationUri":"http://x/device",""" +
        """"expiresAt":"2030-01-01T00:00:00Z","interval":0}"""
    private val server = LocalServer { call ->
        when (call.path) {
            "/api/v1/sign-in" -> start
            "/api/v1/sign-in/poll" -> 200 to polls.removeFirst()
            "/api/v1/session" -> 204 to ""
            else -> 200 to """{"status":"up_to_date"}"""
        }
    }

    @After fun stop() = server.close()

    private fun drop() = Drop(app, DropConfig(server.url))

    @Test fun signInSavesTheSessionForLaterChecks() {
        polls += listOf("""{"status":"pending","interval":0}""", """{"status":"signed_in","token":"t0k","login":"octocat"}""")
        val drop = drop()
        assertEquals(
            listOf(
                SignInState.Starting,
                SignInState.EnterCode("AB-12", "http://x/device", Instant.parse("2030-01-01T00:00:00Z")),
                SignInState.SignedIn("octocat"),
            ),
            runBlocking { drop.signIn().toList() },
        )
        // The last request, the final poll, sends the signInId from the start reply as its JSON
        // body.
        assertEquals("""{"signInId":"s1"}""", server.calls.last().body)
        assertEquals("octocat", drop.signedInAs.value)
        assertEquals(SavedSession("t0k", "octocat"), DropStore(app).loadSession())

        // signApp is called only now because sign-in needs no signer but check does. The check
        // then carries the token saved by sign-in.
        signApp()
        runBlocking { drop.check() }
        assertEquals("Bearer t0k", server.calls.last().authorization)
    }

    @Test fun signInEndsDeniedExpiredUnavailableOrFailed() {
        val drop = drop()
        // Each signIn() call starts the flow again and pops one queued poll, so the first ends
        // Denied and the second Expired.
        polls += listOf("""{"status":"denied"}""", """{"status":"expired"}""")
        assertEquals(SignInState.Denied, runBlocking { drop.signIn().toList() }.last())
        assertEquals(SignInState.Expired, runBlocking { drop.signIn().toList() }.last())
        // A 503 with sign_in_unavailable ends right after Starting, with no code shown; a 500 with
        // a non-JSON body ends in Failed.
        start = 503 to """{"code":"sign_in_unavailable","message":"Off."}"""
        assertEquals(listOf(SignInState.Starting, SignInState.Unavailable), runBlocking { drop.signIn().toList() })
        start = 500 to "oops"
        assertTrue(runBlocking { drop.signIn().toList() }.last() is SignInState.Failed)
        assertNull(drop.signedInAs.value)
    }

    @Test fun signOutRevokesTheSavedSession() {
        // With no saved session, signOut makes no request at all.
        runBlocking { drop().signOut() }
        assertTrue(server.calls.isEmpty())

        DropStore(app).saveSession(SavedSession("t0k", "octocat"))
        val drop = drop()
        assertEquals("octocat", drop.signedInAs.value)
        runBlocking { drop.signOut() }
        // Sign-out sends a DELETE to the session path with the saved token and no query or body,
        // then clears the session locally.
        assertEquals(Call("DELETE", "/api/v1/session", emptyMap(), "Bearer t0k", ""), server.calls.single())
        assertNull(drop.signedInAs.value)
        assertNull(DropStore(app).loadSession())
    }
}
