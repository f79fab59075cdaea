/*
 * A bottom sheet over a Drop: it checks when it opens while Drop holds no result, shows Drop's
 * state with that state's actions, and leads through the sign-in where the Product is private or
 * the account can't read it.
 */
package com.r0adkll.drop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import com.r0adkll.drop.DropState
import com.r0adkll.drop.ReinstallReason
import com.r0adkll.drop.SignInState
import com.r0adkll.drop.Update
import com.r0adkll.drop.UpdateCheckResult
import kotlinx.coroutines.launch

/**
 * Collects Drop's state and signed-in login and redraws from them. When first composed over a
 * given Drop, it checks only if Drop is Idle. Each DropState gets its own text and buttons. Below
 * those, a sign-in section shows the device code and the flow's last step, a signed-in line with a
 * sign-out action, and a Sign in button. That button appears when the check asked for a sign-in or
 * the user has just signed out to switch accounts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropUpdateSheet(drop: Drop, onDismissRequest: () -> Unit) {
    val state by drop.state.collectAsState()
    val signedInAs by drop.signedInAs.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The sign-in's last step, shown from the first Sign in on; running while it is collected.
    val signIn = remember { mutableStateOf<SignInState>(SignInState.Starting) }
    // signInShown stays true after the flow ends, so a final Denied, Expired or Failed message
    // stays on screen.
    var signInShown by remember { mutableStateOf(false) }
    // While this is true the Sign in button is hidden, so a second sign-in can't be started over a
    // running one.
    var signInRunning by remember { mutableStateOf(false) }
    // Set once signOutDrop is done: the sheet then offers a sign-in with another account.
    val anotherAccount = remember { mutableStateOf(false) }

    // Read again on every resume: the permission is granted in another screen.
    var canInstall by remember { mutableStateOf(drop.canInstall()) }
    // canInstall is refreshed on every resume, so after returning from the "Allow installs" screen
    // the Install button replaces it without reopening the sheet.
    LifecycleResumeEffect(drop) {
        canInstall = drop.canInstall()
        DropUpdateSheetPauseOrDisposeEffectResult(this)
    }

    // Keyed on drop, this runs once per Drop instance. A sheet reopened over a Drop that already
    // holds an Update, download or result keeps that state instead of checking again.
    LaunchedEffect(drop) { if (drop.state.value == DropState.Idle) checkDrop(drop) }

    // This clears anotherAccount, so once this sign-in ends, the Sign in button only returns if
    // the check result asks for it.
    fun startSignIn() {
        signInShown = true
        signInRunning = true
        anotherAccount.value = false
        // The scope comes from rememberCoroutineScope, so it is cancelled when the sheet leaves
        // composition, and the polling stops with it.
        scope.launch {
            drop.signIn().collect(SignInCollector(drop, signIn))
            signInRunning = false
        }
    }

    ModalBottomSheet(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Update", style = MaterialTheme.typography.titleLarge)
            // result is non-null only for NotInstallable. The sign-in buttons below key off it, so
            // they only react to a check's answer.
            val result = (state as? DropState.NotInstallable)?.result

            when (val current = state) {
                DropState.Idle -> Text("No Update to install.")

                is DropState.UpdateAvailable -> {
                    UpdateDetails(current.update)
                    Button(onClick = { drop.download(current.update) }) { Text("Download") }
                }

                is DropState.Downloading -> {
                    UpdateDetails(current.update)
                    LinearProgressIndicator(progress = { current.progress }, modifier = Modifier.fillMaxWidth())
                    // Integer division by 1024 truncates. For example, 1536 of 4096 bytes shows as
                    // "1 of 4 KB".
                    Text("${current.downloadedBytes / 1024} of ${current.totalBytes / 1024} KB")
                    OutlinedButton(onClick = drop::reset) { Text("Cancel") }
                }

                is DropState.ReadyToInstall -> {
                    UpdateDetails(current.update)
                    // This uses the value from the last resume. Without the permission, the button
                    // opens Drop's permission screen instead of installing.
                    if (canInstall) {
                        Button(onClick = { drop.install() }) { Text("Install") }
                    } else {
                        Button(onClick = { context.startActivity(drop.installPermissionIntent()) }) {
                            Text("Allow installs")
                        }
                    }
                }

                is DropState.Installing -> {
                    UpdateDetails(current.update)
                    Text("Installing…")
                }

                is DropState.Failed -> {
                    Text(current.message, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = drop::reset) { Text("Reset") }
                }

                is DropState.NotInstallable -> Text(
                    when (current.result) {
                        // Any result not listed here, whatever its type, falls to the last text.
                        UpdateCheckResult.AlreadyInstalled -> "This Build is the one installed."
                        is UpdateCheckResult.BuildExpired -> "This Build has expired."
                        UpdateCheckResult.SignInRequired -> "This Product is private: sign in to see its Updates."
                        UpdateCheckResult.NoAccess -> "The signed-in account can't read this Product."
                        UpdateCheckResult.UnknownProduct -> "The server has no Builds of this app."
                        else -> "There is no Update to install."
                    },
                )
            }

            if (signInShown) {
                when (val step = signIn.value) {
                    SignInState.Starting -> Text("Starting the sign-in…")
                    is SignInState.EnterCode -> {
                        Text("Your code: ${step.userCode}", style = MaterialTheme.typography.titleMedium)
                        Text("Enter it at ${step.verificationUri}")
                    }
                    is SignInState.SignedIn -> {}
                    SignInState.Denied -> Text("The sign-in was denied.")
                    SignInState.Expired -> Text("The code expired before it was entered.")
                    SignInState.Unavailable -> Text("This server offers no sign-in.")
                    is SignInState.Failed -> Text("The sign-in failed: ${step.message}")
                }
            }

            signedInAs?.let { login ->
                Text("Signed in as $login")
                // With NoAccess, signing out is offered as switching accounts. Both buttons sign
                // out the same way, and the difference is only the label and the button style.
                if (result == UpdateCheckResult.NoAccess) {
                    Button(onClick = { scope.launch { signOutDrop(drop, anotherAccount) } }) {
                        Text("Sign in with another account")
                    }
                } else {
                    OutlinedButton(onClick = { scope.launch { signOutDrop(drop, anotherAccount) } }) {
                        Text("Sign out")
                    }
                }
            }
            // Example: with NoAccess, tapping "Sign in with another account" sets anotherAccount
            // and clears signedInAs, so this button appears. Tapping it clears anotherAccount
            // again.
            if (signedInAs == null && !signInRunning &&
                (result == UpdateCheckResult.SignInRequired || anotherAccount.value)
            ) {
                Button(onClick = ::startSignIn) { Text("Sign in") }
            }
        }
    }
}

/** Label, version and headline, and why it needs an uninstall first. */
@Composable
private fun UpdateDetails(update: Update) {
    // For label "Beta", versionName "1.1" and versionCode 2, this shows "Beta 1.1 (2)". A null
    // versionName gives "Beta (2)".
    Text(
        listOfNotNull(update.label, update.versionName).joinToString(" ") + " (${update.versionCode})",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(update.headline)
    // Shown only when the Update can't install over this build, in the error color.
    update.requiresReinstall?.let { reason ->
        Text(
            when (reason) {
                ReinstallReason.VersionCode -> "Its version code is lower: uninstall this app first."
                ReinstallReason.Signer -> "It's signed differently: uninstall this app first."
                ReinstallReason.Unknown -> "Uninstall this app first."
            },
            color = MaterialTheme.colorScheme.error,
        )
    }
}
