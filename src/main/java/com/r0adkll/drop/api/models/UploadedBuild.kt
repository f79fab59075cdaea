/*
 * Serializable pair of identifier and URL describing one uploaded build.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UploadedBuild(
    val buildId: String,
    val buildUrl: String,
)
