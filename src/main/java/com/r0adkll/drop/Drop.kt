/*
 * Carries one app update from a server check through a DownloadManager download and a SHA-256
 * check to the package installer, and publishes each step as a DropState. The SavedUpdate in
 * DropStore is the record that counts: restore rebuilds the state from it, and the watcher,
 * install and the install-result collector all reload it before they act. A single coroutine on
 * the main dispatcher polls DownloadManager every half second until the download is done, fails or
 * disappears. forget is the one teardown path: it stops the watcher, removes an unverified
 * download, deletes the file and clears the store. The session is stored separately, and the
 * checker reads its token on every request, so signing in or out applies to the next check.
 */
package com.r0adkll.drop

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The downloader.
 *
 * Checks for an [Update], downloads it through the system's DownloadManager, verifies its SHA-256
 * and hands it to the package installer. One [Update] at a time.
 *
 * Everything hangs off [state], which is restored from the [DropStore] on construction, so a
 * download that was running or a verified file that waits to be installed survives a restart.
 *
 * The config comes from the manifest (see [DropManifest]) unless a [DropConfig] is passed in.
 */
public class Drop(
    context: Context,
    private val config: DropConfig,
) {
    /**
     * Takes the server URL and the other config from the app's manifest through DropManifest.read.
     */
    public constructor(context: Context) : this(context, DropManifest.read(context))

    /**
     * The application context is kept in place of the one passed in, so an instance built from an
     * Activity doesn't hold that Activity; every system service, file path and package query below
     * goes through it.
     */
    internal val app: Context = context.applicationContext

    private val store: DropStore = DropStore(app)

    /**
     * A single OkHttp engine serves both the update checker and the sign-in client.
     */
    private val engine: HttpClientEngine = OkHttp.create()

    // The checker reads the saved session's token on every request.
    private val checker = UpdateChecker(config.serverUrl, engine) { store.loadSession()?.token }

    private val signInClient = SignInClient(config.serverUrl, engine)

    private val downloads = app.getSystemService(DownloadManager::class.java)

    /**
     * SupervisorJob keeps the install-result collector, the watcher and install's launches
     * independent, so one failing child doesn't cancel the others. Main.immediate makes every
     * write to mutableState happen on the main thread, and when the caller is already there it
     * happens without a dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The poller that watch started, or null before the first download; forget cancels it.
     */
    private var watching: Job? = null

    /**
     * It starts as Idle, but restore in init may replace that before the constructor returns.
     */
    private val mutableState = MutableStateFlow<DropState>(DropState.Idle)

    /** What the download is doing: [DropState], restored from persisted storage at construction. */
    public val state: StateFlow<DropState> = mutableState.asStateFlow()

    /**
     * Property initializers run in declaration order before init, so the saved login is read
     * synchronously during construction.
     */
    private val mutableSignedInAs = MutableStateFlow(store.loadSession()?.login)

    /** Who this device is signed in as — the saved session's login, or null. */
    public val signedInAs: StateFlow<String?> = mutableSignedInAs.asStateFlow()

    /**
     * By this point every property above is set, so restore can use the store, DownloadManager and
     * the state flow.
     */
    init {
        restore()

        // The system's verdict on an install. Success forgets the Update; a failure surfaces with
        // the Update kept, so installing again doesn't need a new download.
        scope.launch {
            // A verdict that arrives when no SavedUpdate is stored, for example after reset, is
            // ignored.
            InstallResults.results.collect { result ->
                val pending = store.load() ?: return@collect

                when (result) {
                    // Only a verified Update can start an install, so forget here deletes the file
                    // and clears the store but leaves DownloadManager alone.
                    InstallResult.Succeeded -> {
                        forget(pending)
                        mutableState.value = DropState.Idle
                    }

                    is InstallResult.Failed -> {
                        // The SavedUpdate stays stored, and that keeps offer from overwriting this
                        // Failed state with a check result.
                        mutableState.value = DropState.Failed(
                            message = result.message,
                            update = pending.update,
                        )
                    }
                }
            }
        }
    }

    /**
     * Sign in to the update server, emitting the progress as [SignInState]. The resulting token and
     * login are saved as the session and published through [signedInAs].
     */
    public fun signIn(): Flow<SignInState> =
        signInClient.signIn { token, login ->
            store.saveSession(SavedSession(token, login))
            // Runs only once sign-in has produced a token; that token is the one the checker's
            // lambda reads on later requests.
            mutableSignedInAs.value = login
        }

    /**
     * Sign this device out: forget the session locally, then revoke it on the server — a no-op
     * when not signed in.
     */
    public suspend fun signOut() {
        // The session is read before it is forgotten so that its token is still there for the
        // revocation.
        val session = store.loadSession() ?: return
        // Forgotten locally before the server call is made.
        forgetSession()
        // An exception from the revocation reaches the caller, but the local session has already
        // been cleared.
        withContext(Dispatchers.IO) {
            signInClient.signOut(session.token)
        }
    }

    /**
     * Forget the saved session: the store and [signedInAs]. [signOut] and [check]'s sign-in
     * required path both land here.
     */
    private fun forgetSession() {
        store.clearSession()
        mutableSignedInAs.value = null
    }

    /**
     * Ask the server whether an Update is available for the installed build — see
     * [UpdateCheckResult] for the outcomes.
     *
     * The result is applied to [state] only while nothing is downloaded or downloading; a failed
     * check ([UpdateCheckResult.Failed]) leaves the state as it is.
     */
    public suspend fun check(): UpdateCheckResult = offer { checker.check(it) }

    /**
     * Ask the server for the Update of the exact [buildId].
     */
    public suspend fun check(buildId: String): UpdateCheckResult =
        offer { checker.check(it, buildId) }

    // Runs the check on Dispatchers.IO and applies its result to the state.
    private suspend fun offer(ask: suspend (InstalledBuild) -> UpdateCheckResult): UpdateCheckResult {
        // Captured before the request, so a SignInRequired answer clears the session only when one
        // actually existed.
        val sessionStored = store.loadSession() != null

        val result = withContext(Dispatchers.IO) {
            try {
                // Only IllegalStateException is turned into Failed; any other exception from
                // installedBuild or the checker reaches the caller.
                ask(installedBuild(app, config))
            } catch (failure: IllegalStateException) {
                // Reading the installed build failed: reported as a Failed result, not thrown at
                // the caller.
                UpdateCheckResult.Failed(
                    message = failure.message ?: "Drop couldn't read the installed app.",
                    cause = failure,
                )
            }
        }

        // The server no longer accepts the saved session: forget it.
        if (result is UpdateCheckResult.SignInRequired && sessionStored) {
            // This also sets signedInAs to null.
            forgetSession()
        }

        // The result replaces the state only while nothing is downloaded or downloading.
        val current = mutableState.value

        // Downloading, ReadyToInstall and Installing are never overwritten. A Failed state is
        // replaced only when its SavedUpdate is already gone. For example, a cancelled download or
        // a hash mismatch can be replaced, while a failed install, which keeps its file, cannot.
        // While ReadyToInstall, a check that finds a newer build returns Available but leaves the
        // state unchanged.
        if (
            current is DropState.Idle || current is DropState.UpdateAvailable ||
            current is DropState.NotInstallable ||
            current is DropState.Failed && store.load() == null
        ) {
            // All three offer an Update and keep the result itself, so a caller can tell a normal
            // update, an in-app opening and a reinstall apart.
            mutableState.value = when (result) {
                is UpdateCheckResult.Available -> DropState.UpdateAvailable(
                    update = result.update,
                    result = result,
                )

                is UpdateCheckResult.OpenedInApp -> DropState.UpdateAvailable(
                    update = result.update,
                    result = result,
                )

                is UpdateCheckResult.ReinstallRequired -> DropState.UpdateAvailable(
                    update = result.update,
                    result = result,
                )

                // Offered when the ended channel names an Update; otherwise Idle.
                is UpdateCheckResult.ChannelEnded -> {
                    // A ChannelEnded without an Update falls back to Idle.
                    result.update?.let {
                        DropState.UpdateAvailable(
                            update = it,
                            result = result,
                        )
                    } ?: DropState.Idle
                }

                // None of these carries an Update to download, so the result itself is kept in
                // NotInstallable.
                UpdateCheckResult.AlreadyInstalled,
                is UpdateCheckResult.BuildExpired, UpdateCheckResult.SignInRequired,
                UpdateCheckResult.NoAccess, UpdateCheckResult.UnknownProduct,
                    -> DropState.NotInstallable(result)

                // Nothing newer: no Update is known.
                UpdateCheckResult.UpToDate -> DropState.Idle

                // A failed check leaves the state alone.
                is UpdateCheckResult.Failed -> current
            }
        }

        // The result is returned whether or not the state took it.
        return result
    }

    /** Start a download of [update], saving it before the progress is watched. */
    public fun download(update: Update) {
        // What an earlier download left behind is forgotten first.
        store.load()?.let(::forget)

        // The file name comes from the buildId, so buildId "42" downloads to drop/42.apk under the
        // app-specific external files directory.
        val name = "drop/${update.buildId}.apk"
        val destination = File(app.getExternalFilesDir(null), name)

        // A leftover file under the same name is removed so the download starts clean.
        destination.delete()

        // The title joins label and versionName with a space and drops whichever is null: "Beta"
        // and "1.2" give "Beta 1.2", and two nulls give an empty title.
        val request = DownloadManager.Request(Uri.parse(update.downloadUrl))
            .setTitle(listOfNotNull(update.label, update.versionName).joinToString(" "))
            .setDestinationInExternalFilesDir(app, null, name)
            .setMimeType("application/vnd.android.package-archive")

        // The returned id is what query polls and what forget removes.
        val downloadId = downloads.enqueue(request)

        // It is saved before watch runs because the watcher's first step reloads the store and
        // stops if nothing is there. The path is saved so that restore and install can find the
        // file later.
        store.save(SavedUpdate(update, downloadId, destination.path))
        // Zero bytes is shown until the first poll reports real progress.
        mutableState.value = DropState.Downloading(update, downloadedBytes = 0, totalBytes = update.fileSize)

        watch()
    }

    /** Whether this app is allowed to request package installs. */
    public fun canInstall(): Boolean = app.packageManager.canRequestPackageInstalls()

    /** The system screen to grant that permission — launch it, then check [canInstall] again when the user returns. */
    public fun installPermissionIntent(): Intent =
        if (app.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
            // Watches get the app's details screen instead.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        } else {
            // The package URI opens this app's own toggle for installing unknown apps, not the
            // full list.
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /**
     * True where the system shows its confirmation prompt before installing.
     */
    public fun asksToConfirmInstall(): Boolean = !installsWithoutConfirmation(app)

    /**
     * Install the downloaded and verified [Update] from its local file.
     *
     * Returns whether the install was started: [state] becomes [DropState.Installing] until
     * InstallResults reports the system's verdict.
     */
    public fun install(): Boolean {
        // The decision comes from the store, not from state, so a restored or already failed
        // Update can still be installed.
        val pending = store.load()
        // Only a verified file installs.
        if (pending == null || pending.verifiedAt == null) return false

        // If the permission is missing, the call returns false and the state stays as it was;
        // installPermissionIntent leads the user to grant it.
        if (!canInstall()) return false

        val file = File(pending.path)
        if (!file.exists()) {
            // The file is gone: forget the Update and report the failure.
            forget(pending)
            mutableState.value = DropState.Failed(
                message = "The downloaded Update is gone; download it again.",
                update = pending.update,
            )

            return false
        }

        // Installing is set before the coroutine starts, so callers see it as soon as install
        // returns true.
        mutableState.value = DropState.Installing(pending.update)

        // If installApk throws, the state becomes Failed and the SavedUpdate stays stored, so a
        // later install() retries without a new download.
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    installApk(app, file)
                }
            } catch (failure: Exception) {
                // Failed keeps `update`, so the install can be tried again.
                mutableState.value = DropState.Failed(
                    message = failure.message ?: "The install couldn't start.",
                    update = pending.update,
                )
            }
        }

        // True only means the install was handed off; success or failure arrives later through
        // InstallResults.
        return true
    }

    /**
     * Forget the current Update and its progress and return to [DropState.Idle]. A running
     * download is removed and its file deleted.
     */
    public fun reset() {
        // With nothing stored, only the state is reset.
        store.load()?.let(::forget)
        mutableState.value = DropState.Idle
    }

    // Reconciliation with what survived from the last run, called from init.
    private fun restore() {
        // With nothing stored, the state stays Idle.
        val pending = store.load() ?: return
        // An unverified download may still be running or may have finished while the process was
        // gone; the watcher's first poll decides which, and Done leads to verification.
        if (pending.verifiedAt == null) {
            // The download hasn't been verified yet: watch it again.
            mutableState.value =
                DropState.Downloading(pending.update, downloadedBytes = 0, totalBytes = pending.update.fileSize)
            watch()
        } else {
            // For example, if the Update was verified at 1000 and the app was updated at 2000, the
            // file is stale: it is forgotten and the state stays Idle.
            if (lastUpdateTime(app) > pending.verifiedAt) {
                // The app was updated after this Update was verified.
                forget(pending)
            } else if (File(pending.path).exists()) {
                mutableState.value = DropState.ReadyToInstall(pending.update)
            } else {
                // The verified file is gone.
                forget(pending)
            }
        }
    }

    // One watcher at a time: a running one is cancelled before a new one starts.
    private fun watch() {
        // If two pollers ran at once, they would race to write state for the same download.
        watching?.cancel()
        watching = scope.launch {
            while (true) {
                // Once forget or reset clears the store, the loop ends at its next pass.
                val pending = store.load() ?: return@launch
                // The DownloadManager cursor is read on the IO dispatcher, away from the main
                // thread.
                when (val progress = withContext(Dispatchers.IO) { query(pending.downloadId) }) {
                    null -> {
                        // Gone from DownloadManager.
                        forget(pending)
                        mutableState.value = DropState.Failed("The download was cancelled.", pending.update)
                        return@launch
                    }

                    is DownloadProgress.Running -> {
                        // When DownloadManager reports no size, total falls back to the Update's
                        // declared fileSize.
                        mutableState.value = DropState.Downloading(
                            update = pending.update,
                            downloadedBytes = progress.downloaded,
                            totalBytes = progress.total ?: pending.update.fileSize,
                        )

                        // delay is the loop's cancellation point, so a cancelled watcher stops
                        // here between polls.
                        delay(PROGRESS_INTERVAL)
                    }

                    is DownloadProgress.Failed -> {
                        // forget cancels this very job, but no step before return suspends, so the
                        // Failed state is still written. The same holds in the null and Done
                        // branches.
                        forget(pending)

                        // The Update's link expiry time is compared with the current time to
                        // choose between telling the user to check again and reporting
                        // DownloadManager's reason code.
                        val expired = System.currentTimeMillis() > pending.update.downloadUrlExpiresAt.toEpochMilliseconds()
                        mutableState.value = DropState.Failed(
                            message = when {
                                expired -> "The download link expired; check for the Update again."
                                else -> "The download failed (DownloadManager reason ${progress.reason})."
                            },
                            update = pending.update,
                        )

                        return@launch
                    }

                    DownloadProgress.Done -> {
                        val file = File(pending.path)

                        // The file's SHA-256 must match the Update's before it may be installed.
                        val verified = withContext(Dispatchers.IO) {
                            // A missing file counts as a mismatch, and the digest must equal
                            // fileSha256 exactly as a string.
                            file.exists() && sha256Hex(file) == pending.update.fileSha256
                        }

                        // From now on verifiedAt is set, so forget will delete the file but no
                        // longer remove the DownloadManager entry.
                        if (verified) {
                            // The verification time is saved with the Update; restore compares it
                            // with the app's last update time.
                            store.save(pending.copy(verifiedAt = System.currentTimeMillis()))
                            mutableState.value = DropState.ReadyToInstall(pending.update)
                        } else {
                            forget(pending)
                            mutableState.value =
                                DropState.Failed("The downloaded file doesn't match the Update's SHA-256.", pending.update)
                        }

                        // Done ends the poller whether or not verification passed.
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Turns DownloadManager's row for downloadId into a DownloadProgress. It returns null when the
     * query gives no cursor or no row, which watch treats as a cancelled download.
     */
    internal fun query(downloadId: Long): DownloadProgress? {
        val cursor = downloads.query(DownloadManager.Query().setFilterById(downloadId)) ?: return null
        return cursor.use {
            // use is inline and closes the cursor in a finally block, so this early return still
            // closes it.
            if (!it.moveToFirst()) return null

            // Any status other than successful or failed counts as Running, pending and paused
            // included. A total size that isn't positive becomes null, which makes watch fall back
            // to the Update's fileSize.
            when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> DownloadProgress.Done

                DownloadManager.STATUS_FAILED -> DownloadProgress.Failed(
                    reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                )

                else -> DownloadProgress.Running(
                    downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                    total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        .takeIf { value -> value > 0 },
                )
            }
        }
    }

    /**
     * The watcher is cancelled first; otherwise it could poll the removed download, see no row and
     * overwrite the state with a false "cancelled" failure.
     */
    internal fun forget(pending: SavedUpdate) {
        watching?.cancel()

        // Only an unverified download is removed from DownloadManager; the file is always deleted.
        if (pending.verifiedAt == null) {
            downloads.remove(pending.downloadId)
        }
        File(pending.path).delete()
        // After this, store.load returns null, so the watcher, install and the install-result
        // collector all stop early.
        store.clear()
    }

    private companion object {
        /**
         * The watcher polls DownloadManager every 500 milliseconds.
         */
        const val PROGRESS_INTERVAL = 500L
    }
}

/*
 * Computes a file's SHA-256 as lowercase hex, reading 64 KiB chunks so the whole file never sits
 * in memory.
 */
private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        var read: Int
        while (input.read(buffer).also { read = it } >= 0) {
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
