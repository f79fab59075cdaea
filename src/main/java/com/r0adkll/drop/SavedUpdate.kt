/*
 * Serializable record tying an update to its download id, file path and optional verification
 * time.
 */
package com.r0adkll.drop

import kotlinx.serialization.Serializable

@Serializable
data class SavedUpdate(
    val update: Update,
    val downloadId: Long,
    val path: String,
    val verifiedAt: Long? = null,
)
