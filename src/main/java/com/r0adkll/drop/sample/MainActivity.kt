/*
 * Shows a screen that drives a Drop instance: it collects Drop's state, runs update checks, and
 * offers actions for each state, such as download, cancel, install and reset. Two check results
 * are kept in remembered local state and turned into text by describe: one from the button, and
 * one for a Build opened from outside. The opened Build is checked once in a keyed effect, and
 * then the caller is told and the Update sheet is opened. InstallButtons asks about the install
 * permission again on every resume, because the user grants it in another screen.
 */
package com.r0adkll.drop.sample

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.r0adkll.drop.Drop
import com.r0adkll.drop.DropManifest
import com.r0adkll.drop.DropState
import com.r0adkll.drop.ReinstallReason
import com.r0adkll.drop.Update
import com.r0adkll.drop.UpdateCheckResult
import com.r0adkll.drop.ui.DropUpdateSheet
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Build id from a "drop-sample://drop/{buildId}" deeplink, held in a mutable state
    // so that new intents delivered to the activity update the screen
    private var openedBuildId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val drop = SampleApplication.drop(this)
        // Reading the launch intent only without saved state keeps a recreated activity from
        // applying the same deeplink again.
        if (savedInstanceState == null) {
            openedBuildId = intent.buildIdOf()
        }
        setContent {
            MaterialTheme(
                colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
            ) {
                Surface(Modifier.fillMaxSize()) {
                    SampleScreen(drop, openedBuildId, { openedBuildId = null })
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a matching deeplink leave the current build id as it is.
        intent.buildIdOf()?.let { openedBuildId = it }
    }

    private fun Intent.buildIdOf(): String? =
        data?.takeIf { action == Intent.ACTION_VIEW && it.scheme == "drop-sample" && it.host == "drop" }
            ?.lastPathSegment
}

/**
 * Takes the id of a Build opened from outside, or null. onOpenedChecked runs only after that id's
 * check has returned.
 */
@Composable
private fun SampleScreen(
    drop: Drop,
    openedBuildId: String?,
    onOpenedChecked: () -> Unit,
) {
    // Every new state recomposes this screen and picks one branch of the when in the State card.
    val state by drop.state.collectAsState()
    // This scope belongs to the composition, so a check started from the button is cancelled if
    // the screen leaves.
    val scope = rememberCoroutineScope()

    // The result of the last manual check, and the bottom sheet for it.
    var lastCheck by remember { mutableStateOf<UpdateCheckResult?>(null) }
    // True while a check from the button is running. It disables the button, so the button never
    // starts a second check before the first returns.
    var checking by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }

    // A Build was opened from outside: check it once, then show the sheet with the result.
    LaunchedEffect(openedBuildId) {
        // A null id means nothing was opened. The effect restarts whenever the id changes, so each
        // new id is checked once, and a check still running for the old id is cancelled.
        val slug = openedBuildId ?: return@LaunchedEffect
        lastCheck = drop.check(slug)
        // This is called after the check returns and before the sheet opens. It is never called
        // for a null id.
        onOpenedChecked()
        showSheet = true
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val context = LocalContext.current
        // Read once per composition. Flags 0 asks for no extra package details.
        val packageInfo =
            remember {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }

        Text("Drop Sample", style = MaterialTheme.typography.headlineSmall)

        // The build this binary is: what it says about itself, read from the manifest.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("This Build", style = MaterialTheme.typography.titleMedium)
                // Any exception from read becomes null, and the screen shows null as the store
                // variant. remember makes the manifest get read only once.
                val config = remember { runCatching { DropManifest.read(context) }.getOrNull() }
                Text("Version ${packageInfo.versionName} (${packageInfo.longVersionCode})")
                if (config == null) {
                    Text("Store variant: Drop does nothing here")
                } else {
                    // Without a Stamp, it follows the configured Channel.
                    Text(
                        config.stamp
                            ?.let { "Stamp: ${it.channel}, run ${it.runId}" }
                            ?: "No Stamp: follows ${config.channel}",
                    )
                    // Shown only when the manifest was read.
                    Text("Server: ${config.serverUrl}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Check by hand.
        Button(
            onClick = {
                checking = true
                scope.launch {
                    // Called with no slug, unlike the call for an opened Build.
                    lastCheck = drop.check()
                    checking = false
                }
            },
            enabled = !checking,
        ) {
            Text(if (checking) "Checking…" else "Check for an Update")
        }

        // The result of the last check.
        lastCheck?.let { Text(describe(it), style = MaterialTheme.typography.bodyMedium) }

        // Opens the Update sheet on demand.
        OutlinedButton(onClick = { showSheet = true }) { Text("Show the Update Sheet") }

        // The sheet is composed only while showSheet is true. The opened-Build effect and the
        // outlined button both set it, and dismissing it clears it.
        if (showSheet) {
            DropUpdateSheet(drop = drop, onDismissRequest = { showSheet = false })
        }

        // Drop's current state.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("State", style = MaterialTheme.typography.titleMedium)
                when (val current = state) {
                    DropState.Idle -> {
                        Text("Idle")
                    }

                    is DropState.UpdateAvailable -> {
                        UpdateSummary(current.update)
                        // Starts the download for the Update shown here. What the screen shows
                        // next comes from the next state Drop emits.
                        Button(onClick = { drop.download(current.update) }) { Text("Download") }
                    }

                    is DropState.NotInstallable -> {
                        Text(describe(current.result))
                    }

                    is DropState.Downloading -> {
                        UpdateSummary(current.update)
                        // The progress is given as a lambda, so it is read when the indicator
                        // draws.
                        LinearProgressIndicator(
                            progress = { current.progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Both byte counts are divided by 1024 and shown as KB.
                        Text("${current.downloadedBytes / 1024} of ${current.totalBytes / 1024} KB")
                        // Cancel calls reset. No separate cancel call is made.
                        OutlinedButton(onClick = drop::reset) { Text("Cancel") }
                    }

                    is DropState.ReadyToInstall -> {
                        UpdateSummary(current.update)
                        InstallButtons(drop)
                    }

                    is DropState.Installing -> {
                        UpdateSummary(current.update)
                        Text("Installing…")
                    }

                    is DropState.Failed -> {
                        // The failure message comes first. update may be null, and then no summary
                        // is shown.
                        Text(current.message, color = MaterialTheme.colorScheme.error)
                        current.update?.let { UpdateSummary(it) }
                        // A failed state still offers install next to reset.
                        InstallButtons(drop)
                        OutlinedButton(onClick = drop::reset) { Text("Reset") }
                    }
                }
            }
        }
    }
}

/** Install, or ask for the permission to install first. */
@Composable
private fun InstallButtons(drop: Drop) {
    // Used to start the permission screen returned by installPermissionIntent.
    val context = LocalContext.current
    // Asked again each time the user lands here: they grant it in a screen that isn't ours.
    var canInstall by remember { mutableStateOf(drop.canInstall()) }
    // Runs on every resume, keyed on drop. So after the user comes back from the permission
    // screen, the button switches to Install if they granted it. Nothing needs undoing on pause.
    LifecycleResumeEffect(drop) {
        canInstall = drop.canInstall()
        onPauseOrDispose {}
    }
    if (canInstall) {
        // This Button is shown only while canInstall is true. Otherwise the one below asks for the
        // permission first.
        Button(onClick = { drop.install() }) { Text("Install") }
    } else {
        Button(onClick = { context.startActivity(drop.installPermissionIntent()) }) {
            Text("Allow installs")
        }
    }
}

/** Name, version and channel, and whether it needs an uninstall first. */
@Composable
private fun UpdateSummary(update: Update) {
    // A null versionName becomes an empty string. For example, label "App", code 42 and channel
    // "beta" show as "App  (42) on beta".
    Text(
        "${update.label} ${update.versionName ?: ""} (${update.versionCode}) on ${update.channel}",
        style = MaterialTheme.typography.bodyLarge,
    )
    // The headline is shown under the name line for every Update.
    Text(update.headline, style = MaterialTheme.typography.bodyMedium)
    // Shown when the Update needs an uninstall first.
    when (update.requiresReinstall) {
        ReinstallReason.VersionCode ->
            Text(
                "Its version code is lower, so it needs an uninstall first.",
                color = MaterialTheme.colorScheme.error,
            )

        ReinstallReason.Signer ->
            Text(
                "It's signed differently, so it needs an uninstall first.",
                color = MaterialTheme.colorScheme.error,
            )

        ReinstallReason.Unknown ->
            Text(
                "It needs an uninstall first.",
                color = MaterialTheme.colorScheme.error,
            )

        // Null means no uninstall is needed, so nothing is shown.
        null -> {}
    }
}

/** Every answer a check can give, in plain words. */
private fun describe(result: UpdateCheckResult): String =
    when (result) {
        is UpdateCheckResult.Available -> {
            "An Update is available."
        }

        is UpdateCheckResult.ReinstallRequired -> {
            "It's signed differently or has a lower version code, so it needs an uninstall first."
        }

        // Results with no data are matched by value, and the others with is. This when is used as
        // a value and has no else, so it must cover every result, and a new result type needs a
        // branch here.
        UpdateCheckResult.UpToDate -> {
            "Up to date."
        }

        is UpdateCheckResult.OpenedInApp -> {
            "The opened Build is on ${result.update.channel}, or older; it can be installed."
        }

        // Matched by value like UpToDate, so it carries no Update.
        UpdateCheckResult.AlreadyInstalled -> {
            "The opened Build is the one installed."
        }

        is UpdateCheckResult.BuildExpired -> {
            "The opened Build has expired."
        }

        is UpdateCheckResult.ChannelEnded -> {
            // A non-null update here means the default Channel's newest Build is offered in place
            // of the ended one.
            if (result.update != null) {
                "This Channel has ended; the default Channel's newest is offered."
            } else {
                "This Channel has ended, with nothing to switch to."
            }
        }

        // This result and NoAccess both need a signed-in account. Here no one is signed in, and
        // with NoAccess the account that is signed in lacks read access.
        UpdateCheckResult.SignInRequired -> {
            "This Product is private: sign in to check for Updates."
        }

        // Reports the repository of the signed-in GitHub account. It is a value match like
        // SignInRequired.
        UpdateCheckResult.NoAccess -> {
            "The signed-in GitHub account can't read this Product's repository."
        }

        // Returned when the server lists no Builds at all for this app.
        UpdateCheckResult.UnknownProduct -> {
            "The server has no Builds of this app yet."
        }

        is UpdateCheckResult.Failed -> {
            "The check failed: ${result.message}"
        }
    }
