package com.r0adkll.drop.sample

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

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
