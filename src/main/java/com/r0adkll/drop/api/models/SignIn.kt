/*
 * Serializable sign-in record: identifiers, a verification URI, an expiry Instant and an integer
 * interval.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class SignIn(
    val signInId: String,
    val userCode: String,
    val verificationUri: String,
    val expiresAt: Instant,
    val interval: Int,
)
