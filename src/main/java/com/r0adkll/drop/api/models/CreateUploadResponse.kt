/*
 * Serializable build-creation reply: build identity, expiry, and presigned upload targets for the
 * APK and optional icon.
 */
package com.r0adkll.drop.api.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CreateUploadResponse(
    val buildId: String,
    val buildUrl: String,
    val expiresAt: Instant,
    val apk: PresignedUpload,
    val icon: PresignedUpload? = null,
)
