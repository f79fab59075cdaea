/*
 * Launches the sample MainActivity under Robolectric against a LocalServer. Its general update
 * reply differs from its per-build reply only in the headline (Newest versus New), so the
 * on-screen text shows which endpoint fed it. Before each test, pointAtTheServer signs the app and
 * writes the server URL into the manifest metadata, because the app reads its config from there.
 * Checks are asynchronous, so the tests pump the main looper with awaitMain until the expected
 * text appears.
 */
package com.r0adkll.drop.sample

import android.content.Intent
import android.net.Uri
import com.r0adkll.drop.DropManifest
import com.r0adkll.drop.DropState
import com.r0adkll.drop.LocalServer
import com.r0adkll.drop.awaitMain
import com.r0adkll.drop.clickText
import com.r0adkll.drop.findText
import com.r0adkll.drop.hasText
import com.r0adkll.drop.settle
import com.r0adkll.drop.signApp
import com.r0adkll.drop.updateJson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer { call ->
        when (call.path) {
            "/api/v1/update" -> 200 to """{"status":"update","update":${updateJson().replace("\"New\"", "\"Newest\"")}}"""
            else -> 200 to """{"status":"install","update":${updateJson(buildId = "b7")}}"""
        }
    }

    @Before fun pointAtTheServer() {
        signApp()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .metaData.putString(DropManifest.SERVER_URL, server.url)
    }

    @After fun stop() = server.close()

    @Test fun showsThisBuildAndChecks() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertTrue(hasText("This Build") && hasText("Version 1.0 (1)") && hasText("Server: ${server.url}"))
        clickText("Check for an Update")
        // awaitMain is needed because the reply resumes on the main looper, which only runs when
        // the test pumps it.
        awaitMain { findText("An Update is available.") }
        assertTrue(hasText("Download"))
    }

    @Test fun deepLinkChecksThatBuildAndOpensTheSheet() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("drop-sample://drop/b7"))
        // The link must resolve to MainActivity through the manifest's intent filter, not only be
        // handed to it directly.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        awaitMain { findText("The opened Build is on main, or older; it can be installed.") }
        awaitMain { findText("Update") }
        // This fixed pause gives a second check, if the sheet makes one, time to come back before
        // the assertions below.
        repeat(20) { settle(50); Thread.sleep(50) } // time for a check by the sheet to come back
        assertEquals("b7", (SampleApplication.drop(app).state.value as DropState.UpdateAvailable).update.buildId)
        // Seeing New but not Newest, with only the build path recorded, shows the general update
        // endpoint was never asked.
        assertTrue(hasText("New") && !hasText("Newest"))
        assertEquals(listOf("/api/v1/builds/b7/update"), server.calls.map { it.path })
    }
}
