/*
 * Hands a verified APK to the system's PackageInstaller and carries the system's verdict back to
 * Drop: the session's status intent reaches InstallReceiver, which publishes it on InstallResults.
 */
package com.r0adkll.drop

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The system's verdict on an install. */
internal sealed interface InstallResult {
    data object Succeeded : InstallResult

    data class Failed(val message: String) : InstallResult
}

/** Every install verdict this process receives; Drop collects it. */
internal object InstallResults {
    private val mutableResults = MutableSharedFlow<InstallResult>(extraBufferCapacity = 8)

    val results: SharedFlow<InstallResult> = mutableResults.asSharedFlow()

    fun publish(result: InstallResult) {
        mutableResults.tryEmit(result)
    }
}

/** Writes [file] into a new installer session and commits it; the verdict goes to InstallReceiver. */
internal fun installApk(context: Context, file: File) {
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
    val sessionId = installer.createSession(params)
    installer.openSession(sessionId).use { session ->
        session.openWrite("drop.apk", 0, file.length()).use { out ->
            file.inputStream().use { it.copyTo(out) }
            session.fsync(out)
        }
        val status = PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent(context, InstallReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        session.commit(status.intentSender)
    }
}

/**
 * True where an update of this app goes in without the system's prompt: Android 12 and later, the
 * app holds UPDATE_PACKAGES_WITHOUT_USER_ACTION and installed itself.
 */
internal fun installsWithoutConfirmation(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        context.checkSelfPermission(Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION) ==
        PackageManager.PERMISSION_GRANTED &&
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName == context.packageName

/** When this app was last installed or updated, in epoch milliseconds. */
internal fun lastUpdateTime(context: Context): Long =
    context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime

/** Receives the installer session's status. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A verdict always names its status.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0)) {
            // The system wants the user to confirm: start the screen it hands over.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            PackageInstaller.STATUS_SUCCESS -> InstallResults.publish(InstallResult.Succeeded)

            else -> InstallResults.publish(
                InstallResult.Failed(
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?: "The install failed (status $status).",
                ),
            )
        }
    }
}
