/*
 * Drives Drop's download, verification, install and restore through Robolectric's DownloadManager
 * and PackageInstaller shadows. The tests play the download service and the installer by hand:
 * they write the file, set the request's status and send the session's verdict. Each test then
 * checks Drop's state together with what DropStore keeps and whether the file is still on disk.
 * Drop only sees a change once it reacts on the main thread, so the tests wait through awaitMain.
 */
package com.r0adkll.drop

import android.app.DownloadManager
import android.content.pm.PackageInstaller
import java.io.File
import java.security.MessageDigest
import kotlin.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloads = app.getSystemService(DownloadManager::class.java)
    private val bytes = "the apk".toByteArray()
    /**
     * fileSize and fileSha256 are computed from bytes, so only a file holding exactly "the apk"
     * passes verification.
     */
    private val update = Update(
        buildId = "b2", label = "Beta", versionName = "1.1", versionCode = 2, channel = "main", headline = "New",
        downloadUrl = "http://127.0.0.1:1/b2.apk", downloadUrlExpiresAt = Instant.parse("2099-01-01T00:00:00Z"),
        fileSize = bytes.size.toLong(),
        fileSha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
    )
    // Fetched before any install: the package manager makes its installer once, unless two threads race.
    private val installer = app.packageManager.packageInstaller
    /**
     * Drop's download destination, as the destination assertion in the first test confirms.
     */
    private val file = File(app.getExternalFilesDir(null), "drop/b2.apk")

    /**
     * Finds the download request through the id DropStore saved. The !! fails the test when no
     * download is saved.
     */
    private fun request() = shadowOf(shadowOf(downloads).getRequest(DropStore(app).load()!!.downloadId))

    /** The download service's part: the bytes land in the file and the download ends. */
    private fun finish(drop: Drop, content: ByteArray = bytes, status: Int = DownloadManager.STATUS_SUCCESSFUL): DropState {
        file.parentFile!!.mkdirs()
        file.writeBytes(content)
        request().setStatus(status)
        // The lambda yields null while Drop is still Downloading, so the state returned is the one
        // that follows the download's end.
        return awaitMain { drop.state.value.takeIf { it !is DropState.Downloading } }
    }

    /** The installer's verdict on the [index]th committed session. */
    private fun answerInstall(index: Int, status: Int, message: String? = null) =
        awaitMain { installer.allSessions.getOrNull(index)?.let { statusReceiver(installer, it.sessionId) } }.sendStatus(status, message)

    @Test fun downloadVerifiesAndInstalls() {
        val drop = Drop(app, DropConfig("http://127.0.0.1:1"))
        drop.download(update)
        // A fresh download starts at 0 bytes, with the Update's fileSize as its total.
        assertEquals(DropState.Downloading(update, 0, bytes.size.toLong()), drop.state.value)
        assertEquals("Beta 1.1", request().title)
        assertEquals(file.toURI().path, request().destination.path)

        request().setStatus(DownloadManager.STATUS_RUNNING)
        request().setBytesSoFar(3)
        awaitMain { (drop.state.value as DropState.Downloading).takeIf { it.downloadedBytes == 3L } }
        assertEquals(DropState.ReadyToInstall(update), finish(drop))

        // Installing is refused until the app may request package installs, which the shadow then
        // grants.
        assertFalse(drop.install())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(drop.asksToConfirmInstall())
        assertTrue(drop.install())
        assertEquals(DropState.Installing(update), drop.state.value)
        answerInstall(0, PackageInstaller.STATUS_FAILURE, "Conflict")
        assertEquals(DropState.Failed("Conflict", update), awaitMain { drop.state.value as? DropState.Failed })
        // A failed install keeps the saved download, which is why install can be called again
        // without downloading.
        assertNotNull(DropStore(app).load())

        assertTrue(drop.install())
        answerInstall(1, PackageInstaller.STATUS_SUCCESS)
        // A successful install returns Drop to Idle, clears the store and deletes the file.
        assertEquals(DropState.Idle, awaitMain { drop.state.value.takeIf { it == DropState.Idle } })
        assertNull(DropStore(app).load())
        assertFalse(file.exists())
    }

    @Test fun failedDownloadsAreForgotten() {
        val drop = Drop(app, DropConfig("http://127.0.0.1:1"))
        drop.download(update)
        // Five bytes that don't hash to fileSha256 fail verification, and both the saved record
        // and the file are dropped.
        val mismatch = finish(drop, content = "other".toByteArray()) as DropState.Failed
        assertEquals("The downloaded file doesn't match the Update's SHA-256.", mismatch.message)
        assertNull(DropStore(app).load())
        assertFalse(file.exists())

        drop.download(update)
        // Removing the request from DownloadManager is how Drop learns the download was cancelled.
        downloads.remove(DropStore(app).load()!!.downloadId)
        assertEquals(DropState.Failed("The download was cancelled.", update), awaitMain { drop.state.value as? DropState.Failed })

        // With an expiry time in the past, a failed download reports the expired link rather than
        // a generic failure.
        drop.download(update.copy(downloadUrlExpiresAt = Instant.parse("2020-01-01T00:00:00Z")))
        val expired = finish(drop, status = DownloadManager.STATUS_FAILED) as DropState.Failed
        assertEquals("The download link expired; check for the Update again.", expired.message)
        assertNull(DropStore(app).load())
    }

    @Test fun resetRemovesTheDownloadAndItsFile() {
        val drop = Drop(app, DropConfig("http://127.0.0.1:1"))
        drop.download(update)
        val id = DropStore(app).load()!!.downloadId
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        drop.reset()
        assertEquals(DropState.Idle, drop.state.value)
        // A null request shows that reset removed the download from DownloadManager as well as the
        // file.
        assertNull(shadowOf(downloads).getRequest(id))
        assertFalse(file.exists())
        assertNull(DropStore(app).load())
    }

    @Test fun restoreKeepsOnlyAVerifiedFileOfThisInstall() {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        val verified = SavedUpdate(update, downloadId = 7, path = file.path, verifiedAt = System.currentTimeMillis())
        DropStore(app).save(verified)
        // A verified file whose verifiedAt is not before the app's last update restores straight
        // to ReadyToInstall.
        assertEquals(DropState.ReadyToInstall(update), Drop(app, DropConfig("http://127.0.0.1:1")).state.value)

        // With verifiedAt T and lastUpdateTime T+1, the app was updated after verification, so
        // restore drops the file and the record and starts Idle.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = verified.verifiedAt!! + 1
        assertEquals(DropState.Idle, Drop(app, DropConfig("http://127.0.0.1:1")).state.value)
        assertNull(DropStore(app).load())
        assertFalse(file.exists())

        val id = downloads.enqueue(DownloadManager.Request(android.net.Uri.parse(update.downloadUrl)))
        // An unverified record with a live download id restores as Downloading from 0 bytes.
        DropStore(app).save(verified.copy(downloadId = id, verifiedAt = null))
        assertEquals(DropState.Downloading(update, 0, bytes.size.toLong()), Drop(app, DropConfig("http://127.0.0.1:1")).state.value)
    }
}
