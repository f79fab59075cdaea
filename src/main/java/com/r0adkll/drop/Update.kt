/*
 * One build the server offers: what to show, where to download it, how to verify the file, and
 * whether it needs the installed app removed first. SavedUpdate stores it, so it is serializable.
 */
package com.r0adkll.drop

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Update(
    val buildId: String,
    val label: String,
    val versionName: String? = null,
    val versionCode: Int,
    val channel: String,
    val headline: String,
    val downloadUrl: String,
    val downloadUrlExpiresAt: Instant,
    val fileSize: Long,
    val fileSha256: String,
    /** Null when the Update installs over this build; else why it needs an uninstall first. */
    val requiresReinstall: ReinstallReason? = null,
)

@Serializable
enum class ReinstallReason {
    @SerialName("version_code") VersionCode,
    @SerialName("signer") Signer,
    @SerialName("unknown") Unknown,
}
