/*
 * Runs each DefaultApi call against a LocalServer that records every request it receives. It
 * checks that each call reaches its path with the method, query and body it builds, and that
 * bodies decode into the models. It also checks that non-2xx answers come back as unsuccessful
 * responses rather than exceptions. The server answers by path alone, so paths it doesn't list get
 * a 404 error envelope.
 */
package com.r0adkll.drop

import com.r0adkll.drop.LocalServer.Call
import com.r0adkll.drop.api.apis.DefaultApi
import com.r0adkll.drop.api.models.FormFactor
import com.r0adkll.drop.api.models.Health
import com.r0adkll.drop.api.models.SignIn
import com.r0adkll.drop.api.models.SignInPoll
import com.r0adkll.drop.api.models.SignInPollResult
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultApiTest {
    @Test fun eachCallSendsWhatItBuildsAndDecodesItsBody() = runBlocking {
        // The sign-in answer carries an extra "unknown" field, which decoding must skip for the
        // SignIn equality below to hold.
        LocalServer { call ->
            when (call.path) {
                "/api/v1/health" -> 200 to """{"status":"ok"}"""
                "/api/v1/sign-in" -> 200 to """{"signInId":"s1","userCode":"AB-12","verificationUri":"http://x/d",""" +
                    """"expiresAt":"2030-01-02T03:04:05Z","interval":5,"unknown":true}"""
                "/api/v1/sign-in/poll" -> 200 to """{"status":"pending"}"""
                "/api/v1/session" -> 204 to ""
                else -> 404 to """{"code":"build_not_found","message":"No build."}"""
            }
        }.use { server ->
            val api = DefaultApi(server.url)
            assertEquals(Health(Health.Status.ok), api.getHealth().body())
            assertEquals(
                SignIn("s1", "AB-12", "http://x/d", Instant.parse("2030-01-02T03:04:05Z"), 5),
                api.startSignIn().body(),
            )
            assertEquals(SignInPollResult(SignInPollResult.Status.pending), api.pollSignIn(SignInPoll("s1")).body())
            assertTrue(api.signOut().success)
            // The null channel is left out of the recorded query below. /api/v1/update is not a
            // listed path, so this call gets the 404.
            assertFalse(api.checkForUpdate("app", null, "sig", 7, 42, FormFactor.wear).success)
            // The null signer and the omitted runId and formFactor are left out of the query.
            // versionCode 0 is still sent as "0", so only null parameters are dropped.
            val build = api.checkBuild("b7", "app", "beta", null, 0)
            assertFalse(build.success)
            assertEquals(404, build.status)

            // Calls are compared in the order they were sent. The poll is the only call that sends
            // a body, its SignInPoll as JSON, and every other call records an empty body.
            assertEquals(
                listOf(
                    Call("GET", "/api/v1/health", emptyMap(), null, ""),
                    Call("POST", "/api/v1/sign-in", emptyMap(), null, ""),
                    Call("POST", "/api/v1/sign-in/poll", emptyMap(), null, """{"signInId":"s1"}"""),
                    Call("DELETE", "/api/v1/session", emptyMap(), null, ""),
                    Call(
                        "GET", "/api/v1/update",
                        mapOf("applicationId" to "app", "runId" to "42", "signer" to "sig", "versionCode" to "7", "formFactor" to "wear"),
                        null, "",
                    ),
                    Call("GET", "/api/v1/builds/b7/update", mapOf("applicationId" to "app", "channel" to "beta", "versionCode" to "0"), null, ""),
                ),
                server.calls,
            )
        }
    }
}
