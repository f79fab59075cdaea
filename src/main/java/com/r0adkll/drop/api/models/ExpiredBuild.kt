/*
 * Serializable record of a build's id, channel, label, version name and code, deletedAt instant
 * and URL.
 */
package com.r0adkll.drop.api.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ExpiredBuild(
    val buildId: String,
    val channel: String,
    val label: String,
    val versionName: String?,
    val versionCode: Int,
    val deletedAt: Instant,
    val buildUrl: String,
)
