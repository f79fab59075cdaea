/*
 * Turns the app's manifest meta-data into a DropConfig. The server URL is mandatory, the channel
 * falls back to main, and a Stamp is built only when both stamp entries are usable.
 */
package com.r0adkll.drop

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Reads the [DropConfig] synced into the app's manifest by the Gradle plugin.
 *
 * The plugin writes the `<meta-data>` entries into the merged manifest, and this reads them at
 * runtime via [PackageManager]. Throws if the required server URL is missing — that means the
 * plugin wasn't applied, which is a build-config error, not a runtime condition to recover from.
 */
internal object DropManifest {

    const val SERVER_URL = "com.r0adkll.drop.SERVER_URL"
    const val CHANNEL = "com.r0adkll.drop.CHANNEL"
    const val STAMP_CHANNEL = "com.r0adkll.drop.STAMP_CHANNEL"
    const val STAMP_RUN_ID = "com.r0adkll.drop.STAMP_RUN_ID"

    fun read(context: Context): DropConfig {
        val info: ApplicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        )
        // metaData is null when the app declares no meta-data, so readValue is an extension on a
        // nullable Bundle and every lookup then returns null.
        val meta = info.metaData
        val serverUrl = meta.readValue(SERVER_URL)
            ?: error(
                "The manifest has no $SERVER_URL. Apply the com.r0adkll.drop Gradle plugin and " +
                    "set drop { serverUrl }, or pass a DropConfig.",
            )

        val stampChannel = meta.readValue(STAMP_CHANNEL)
        // A run id that doesn't parse as a Long, such as "abc", becomes null, which drops the
        // whole stamp rather than failing.
        val stampRunId = meta.readValue(STAMP_RUN_ID)?.toLongOrNull()
        val stamp = if (stampChannel != null && stampRunId != null) {
            Stamp(channel = stampChannel, runId = stampRunId)
        } else {
            null
        }

        return DropConfig(
            serverUrl = serverUrl,
            channel = meta.readValue(CHANNEL) ?: "main",
            stamp = stamp,
        )
    }

    /**
     * Values are stringified because meta-data can be stored typed, so an integer 42 becomes "42".
     * Empty strings count as absent, so callers fall back to their defaults.
     */
    private fun Bundle?.readValue(name: String): String? = this?.get(name)?.toString()?.takeIf { it.isNotEmpty() }
}
