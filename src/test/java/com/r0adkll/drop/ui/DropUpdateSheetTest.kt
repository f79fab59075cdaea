/*
 * Hosts DropUpdateSheet in a bare ComponentActivity and clicks through it. The LocalServer answers
 * the sign-in start path and returns the mutable check reply for every other path. open must run
 * after any change to check or to the saved session: the sheet shows the check's outcome without
 * any click, and the saved session is already shown when the sheet first appears.
 */
package com.r0adkll.drop.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.r0adkll.drop.Drop
import com.r0adkll.drop.DropConfig
import com.r0adkll.drop.DropState
import com.r0adkll.drop.DropStore
import com.r0adkll.drop.LocalServer
import com.r0adkll.drop.SavedSession
import com.r0adkll.drop.awaitMain
import com.r0adkll.drop.clickText
import com.r0adkll.drop.findText
import com.r0adkll.drop.hasText
import com.r0adkll.drop.signApp
import com.r0adkll.drop.updateJson
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DropUpdateSheetTest {
    private var check = 200 to """{"status":"update","update":${updateJson()}}"""
    private val server = LocalServer { call ->
        when (call.path) {
            "/api/v1/sign-in" -> 200 to """{"signInId":"s1","userCode":"AB-12","verificationUri":"http://x/device",""" +
                """"expiresAt":"2030-01-01T00:00:00Z","interval":60}"""
            else -> check
        }
    }

    @After fun stop() = server.close()

    private fun open(): Drop {
        signApp()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val drop = Drop(activity, DropConfig(server.url))
        activity.setContent { DropUpdateSheet(drop = drop, onDismissRequest = {}) }
        return drop
    }

    @Test fun checksAndDownloadsTheUpdate() {
        val drop = open()
        awaitMain { findText("Download") }
        // The title joins the update's label, versionName and versionCode from updateJson, so
        // Beta, 1.1 and 2 give Beta 1.1 (2).
        assertTrue(hasText("Beta 1.1 (2)") && hasText("New"))
        clickText("Download")
        // State is already Downloading once clickText has settled, and the sheet then offers
        // Cancel.
        assertTrue(drop.state.value is DropState.Downloading)
        awaitMain { findText("Cancel") }
    }

    @Test fun signInShowsTheCode() {
        // A 401 sign_in_required check makes the sheet offer Sign in. Clicking it shows the user
        // code and verification URI from the start reply.
        check = 401 to """{"code":"sign_in_required","message":"Private."}"""
        open()
        awaitMain { findText("Sign in") }
        clickText("Sign in")
        awaitMain { findText("Your code: AB-12") }
        assertTrue(hasText("Enter it at http://x/device"))
    }

    @Test fun signOutWithTheServerDownStillSignsOutHere() {
        DropStore(RuntimeEnvironment.getApplication()).saveSession(SavedSession("t0k", "octocat"))
        val drop = open()
        awaitMain { findText("Sign out") }
        // Closing the server before the click makes the revoke request fail. The sheet still
        // returns to Sign in, and signedInAs is cleared.
        server.close()
        clickText("Sign out")
        awaitMain { findText("Sign in") }
        assertNull(drop.signedInAs.value)
    }
}
