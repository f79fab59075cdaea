/*
 * Serializable commit reference with a required sha and a message that defaults to null when
 * absent.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
data class CommitInfo(
    val sha: String,
    val message: String? = null
)
