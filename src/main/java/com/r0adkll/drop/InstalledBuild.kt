/*
 * What a check tells the server about the running app: its applicationId, version code, signing
 * certificate and form factor, with the channel and run that the DropConfig gives.
 */
package com.r0adkll.drop

import android.content.Context
import android.content.pm.PackageManager
import com.r0adkll.drop.api.models.FormFactor
import java.security.MessageDigest

internal data class InstalledBuild(
    val applicationId: String,
    val channel: String,
    /** SHA-256 of the signing certificate, as lowercase hex. */
    val signer: String,
    val versionCode: Int,
    val runId: Long?,
    val formFactor: FormFactor,
)

/** Throws IllegalStateException when the app's package or signature can't be read. */
internal fun installedBuild(context: Context, config: DropConfig): InstalledBuild {
    val packageManager = context.packageManager
    val info = try {
        packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    } catch (e: PackageManager.NameNotFoundException) {
        throw IllegalStateException("Drop couldn't read the installed app.", e)
    }
    val signing = checkNotNull(info.signingInfo) { "Drop couldn't read the app's signature." }
    val certificates = if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
    // The history runs from the first signer to the current one, which signs the APK.
    val certificate = checkNotNull(certificates?.lastOrNull()) { "Drop couldn't read the app's signature." }
    return InstalledBuild(
        applicationId = context.packageName,
        channel = config.channel,
        signer = MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
            .joinToString("") { "%02x".format(it) },
        versionCode = info.longVersionCode.toInt(),
        runId = config.stamp?.runId,
        formFactor = if (packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) FormFactor.wear else FormFactor.mobile,
    )
}
