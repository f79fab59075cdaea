/*
 * Starts the sample app the way Android would, with Robolectric as the host, against the update
 * server stand-in in stubs/ (see the README). Not a test: surefire runs it only when named.
 * Robolectric has no user, download service or installer, so this plays those parts and no more:
 * it clicks the buttons named in sample.click, in order; it fetches each download DownloadManager
 * was asked for into its destination and marks it successful; and it answers each committed
 * install session with the system's success. Where the app opens the screen that allows installs,
 * the user there allows them and comes back. Its package manager knows no signing certificate
 * either, so the app gets the one an installed APK would carry. After each step it prints the
 * texts of every window, and with -Drobolectric.graphicsMode=NATIVE (x86 only) saves their PNGs
 * under target/sample/.
 */
package com.r0adkll.drop.sample

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.r0adkll.drop.clickText
import com.r0adkll.drop.sendStatus
import com.r0adkll.drop.settle
import com.r0adkll.drop.signApp
import com.r0adkll.drop.statusReceiver
import com.r0adkll.drop.texts
import com.r0adkll.drop.windows
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SampleRun {
    private val app = RuntimeEnvironment.getApplication()
    private val installer = app.packageManager.packageInstaller
    private val answered = mutableSetOf<Int>()
    private var steps = 0
    private lateinit var controller: ActivityController<Activity>

    @Test fun run() {
        signApp()
        val link = System.getProperty("sample.link").orEmpty()
        val intent = if (link.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setPackage(app.packageName)
        val activity = checkNotNull(app.packageManager.resolveActivity(intent, 0)) { "nothing opens $intent" }.activityInfo
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(activity.name) as Class<Activity>, intent.setClassName(app, activity.name)).setup()
        show("started ${activity.name} $link")
        System.getProperty("sample.click").orEmpty().split(",").map(String::trim).filter(String::isNotEmpty).forEach {
            clickText(it)
            show("clicked $it")
        }
    }

    /** Plays the host until the texts have stood still for 3 s (30 s at most), then prints every window. */
    private fun show(step: String) {
        var last = emptyList<String>()
        var since = System.nanoTime()
        val deadline = since + 30_000_000_000
        while (System.nanoTime() - since < 3_000_000_000 && System.nanoTime() < deadline) {
            completeDownloads()
            answerInstalls()
            allowInstalls()
            settle(100)
            Thread.sleep(20)
            val now = texts()
            if (now != last) since = System.nanoTime()
            last = now
        }
        println("== ${++steps}. $step")
        windows().forEachIndexed { i, window ->
            println("-- window $i")
            texts(listOf(window)).forEach { println("   $it") }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") snap(window, "step$steps-window$i")
        }
    }

    private fun completeDownloads() {
        ReflectionHelpers.getStaticField<Map<Long, DownloadManager.Request>>(ShadowDownloadManager::class.java, "requestMap")
            .values.map(::shadowOf).filter { it.status == 0 }.forEach { download ->
                download.status = runCatching {
                    val bytes = URL(download.uri.toString()).readBytes()
                    File(download.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(bytes)
                    download.totalSize = bytes.size.toLong()
                    download.bytesSoFar = bytes.size.toLong()
                    DownloadManager.STATUS_SUCCESSFUL
                }.getOrDefault(DownloadManager.STATUS_FAILED)
            }
    }

    private fun answerInstalls() {
        installer.allSessions.filter { it.sessionId !in answered }.forEach { info ->
            val receiver = statusReceiver(installer, info.sessionId) ?: return@forEach
            answered += info.sessionId
            receiver.sendStatus(PackageInstaller.STATUS_SUCCESS)
        }
    }

    private fun allowInstalls() {
        val started = shadowOf(app).nextStartedActivity ?: return
        if (started.action != Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) return
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
    }

    private fun snap(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/sample/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (saved ${file.path})")
    }
}
