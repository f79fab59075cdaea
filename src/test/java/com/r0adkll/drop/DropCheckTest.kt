/*
 * Exercises Drop.check against a LocalServer whose reply is the mutable answer pair. Each test
 * swaps answer between calls and then asserts both the returned UpdateCheckResult and the Drop's
 * state flow. Most tests call signApp first because the check reads the app's signing certificate;
 * the one test that does not call it first shows the check failing instead. server.calls records
 * every request, so tests can assert on its query, path and Authorization header. Each test
 * instance starts its own server, and stop closes it afterwards.
 */
package com.r0adkll.drop

import android.content.pm.Signature
import com.r0adkll.drop.api.models.ExpiredBuild
import java.security.MessageDigest
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class DropCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The LocalServer lambda reads this on every request, so reassigning it changes the next
     * reply. It starts as the up-to-date answer.
     */
    private var answer = 200 to """{"status":"up_to_date"}"""
    private val server = LocalServer { answer }

    /**
     * Closes the loopback server after each test, since every test instance opens its own.
     */
    @After fun stop() = server.close()

    /**
     * The channel and Stamp are fixed so the check's query carries channel=beta and runId=42, as
     * checkMapsEachAnswerAndOffersItsUpdate asserts.
     */
    private fun drop() = Drop(app, DropConfig(server.url, channel = "beta", stamp = Stamp("beta", 42)))

    /**
     * Builds an error reply from a status and a code; the tests pair each such pair with one
     * result, for example 403 with no_access giving NoAccess.
     */
    private fun error(status: Int, code: String) = status to """{"code":"$code","message":"No."}"""

    @Test fun configComesFromTheManifest() {
        // The test manifest holds only the server URL, so read fills every other field with
        // DropConfig's defaults.
        assertEquals(DropConfig("http://127.0.0.1:8080"), DropManifest.read(app))
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        // An empty channel and a run id stored as a String leave the config equal to the default
        // one, so neither key counts in that form.
        meta.putString(DropManifest.CHANNEL, "")
        meta.putString(DropManifest.STAMP_CHANNEL, "pr-7")
        meta.putString(DropManifest.STAMP_RUN_ID, "abc")
        assertEquals(DropConfig("http://127.0.0.1:8080"), DropManifest.read(app))
        // Only once the run id is stored as an Int does read build the stamp from both stamp keys.
        meta.putInt(DropManifest.STAMP_RUN_ID, 42)
        assertEquals(Stamp("pr-7", 42), DropManifest.read(app).stamp)
        // Without a server URL, the one-argument Drop constructor, which reads the manifest,
        // throws IllegalStateException.
        meta.remove(DropManifest.SERVER_URL)
        assertThrows(IllegalStateException::class.java) { Drop(app) }
    }

    @Test fun checkMapsEachAnswerAndOffersItsUpdate() {
        signApp()
        // A rotated key: its history runs from the first signer to the current one, which is named.
        Shadow.extract<ShadowSigningInfo>(shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo)
            .setPastSigningCertificates(arrayOf(Signature("old-key".toByteArray()), Signature("drop-sample-key".toByteArray())))
        val drop = drop()
        answer = 200 to """{"status":"update","update":${updateJson()}}"""
        // An update answer yields Available and moves state to UpdateAvailable, holding that same
        // result and its update.
        val available = runBlocking { drop.check() } as UpdateCheckResult.Available
        assertEquals(DropState.UpdateAvailable(available.update, available), drop.state.value)
        // The expected signer is the lowercase hex SHA-256 of the last certificate in the history,
        // the current key, rather than of the first.
        val signer = MessageDigest.getInstance("SHA-256").digest("drop-sample-key".toByteArray()).joinToString("") { "%02x".format(it) }
        // single() also proves the check made exactly one request. Its query carries the app id,
        // the config's channel, the stamp's run id, the signer, the installed versionCode and a
        // form factor.
        assertEquals(
            mapOf(
                "applicationId" to "com.r0adkll.drop.sample", "channel" to "beta", "runId" to "42",
                "signer" to signer, "versionCode" to "1", "formFactor" to "mobile",
            ),
            server.calls.single().query,
        )

        // The requiresReinstall field is spliced into the update through extra, and its string
        // value parses to ReinstallReason.Signer.
        answer = 200 to """{"status":"reinstall_required","update":${updateJson(extra = ""","requiresReinstall":"signer"""")}}"""
        val reinstall = runBlocking { drop.check() } as UpdateCheckResult.ReinstallRequired
        assertEquals(ReinstallReason.Signer, reinstall.update.requiresReinstall)

        // Both up-to-date and channel-ended answers put state back to Idle, clearing the
        // UpdateAvailable left by the earlier checks.
        answer = 200 to """{"status":"up_to_date"}"""
        assertEquals(UpdateCheckResult.UpToDate, runBlocking { drop.check() })
        assertEquals(DropState.Idle, drop.state.value)

        answer = 200 to """{"status":"channel_ended"}"""
        // A channel_ended answer with no further payload maps to ChannelEnded(null).
        assertEquals(UpdateCheckResult.ChannelEnded(null), runBlocking { drop.check() })
        assertEquals(DropState.Idle, drop.state.value)

        answer = error(403, "no_access")
        assertEquals(UpdateCheckResult.NoAccess, runBlocking { drop.check() })
        answer = error(404, "product_not_found")
        assertEquals(UpdateCheckResult.UnknownProduct, runBlocking { drop.check() })
        // UnknownProduct, unlike NoAccess before it, is asserted to leave state as NotInstallable
        // holding the result.
        assertEquals(DropState.NotInstallable(UpdateCheckResult.UnknownProduct), drop.state.value)

        // A failed check leaves the state alone.
        answer = error(500, "internal")
        assertTrue(runBlocking { drop.check() } is UpdateCheckResult.Failed)
        // A status string the client does not know is treated like the server error above and
        // comes back as Failed.
        answer = 200 to """{"status":"later"}"""
        assertTrue(runBlocking { drop.check() } is UpdateCheckResult.Failed)
        // State still holds the UnknownProduct from before both failed checks.
        assertEquals(DropState.NotInstallable(UpdateCheckResult.UnknownProduct), drop.state.value)
    }

    @Test fun checkOfABuildMapsEachAnswer() {
        signApp()
        val drop = drop()
        answer = 200 to """{"status":"installed"}"""
        // Passing a build id sends the request to that build's update endpoint instead of the
        // general one, as the recorded path shows.
        assertEquals(UpdateCheckResult.AlreadyInstalled, runBlocking { drop.check("b7") })
        assertEquals("/api/v1/builds/b7/update", server.calls.single().path)

        // The expired payload parses into an ExpiredBuild equal to the one built by hand,
        // including the null versionName and the parsed deletedAt instant.
        answer = 200 to """{"status":"expired","expired":{"buildId":"b7","channel":"main","label":"Beta","versionName":null,""" +
            """"versionCode":1,"deletedAt":"2026-01-01T00:00:00Z","buildUrl":"http://x/b7"}}"""
        val expired = ExpiredBuild("b7", "main", "Beta", null, 1, Instant.parse("2026-01-01T00:00:00Z"), "http://x/b7")
        assertEquals(UpdateCheckResult.BuildExpired(expired), runBlocking { drop.check("b7") })
        assertEquals(DropState.NotInstallable(UpdateCheckResult.BuildExpired(expired)), drop.state.value)

        answer = 200 to """{"status":"install","update":${updateJson()}}"""
        // For a build check, an install answer maps to OpenedInApp rather than Available, but
        // state still becomes UpdateAvailable.
        val opened = runBlocking { drop.check("b7") } as UpdateCheckResult.OpenedInApp
        assertEquals(DropState.UpdateAvailable(opened.update, opened), drop.state.value)

        // build_not_found has no result of its own and comes back as Failed.
        answer = error(404, "build_not_found")
        assertTrue(runBlocking { drop.check("b7") } is UpdateCheckResult.Failed)
    }

    @Test fun signInRequiredForgetsTheSavedSession() {
        signApp()
        // The session is saved before Drop is built, and the check sends its token as a Bearer
        // header.
        DropStore(app).saveSession(SavedSession("t0k", "octocat"))
        val drop = drop()
        answer = error(401, "sign_in_required")
        // A 401 sign_in_required answer clears the session from both signedInAs and the store.
        assertEquals(UpdateCheckResult.SignInRequired, runBlocking { drop.check() })
        assertEquals("Bearer t0k", server.calls.single().authorization)
        assertNull(drop.signedInAs.value)
        assertNull(DropStore(app).loadSession())
    }

    @Test fun unreachableServerOrUnreadableAppFails() {
        // Without signApp, the check cannot read a signer and fails with IllegalStateException,
        // whatever the server would have answered.
        val unsigned = runBlocking { drop().check() } as UpdateCheckResult.Failed
        assertTrue(unsigned.cause is IllegalStateException)
        signApp()
        // The check to port 1 on loopback is expected to have no listener. It fails with a
        // non-null cause, and state stays Idle.
        val drop = Drop(app, DropConfig("http://127.0.0.1:1"))
        assertTrue((runBlocking { drop.check() } as UpdateCheckResult.Failed).cause != null)
        assertEquals(DropState.Idle, drop.state.value)
    }
}
