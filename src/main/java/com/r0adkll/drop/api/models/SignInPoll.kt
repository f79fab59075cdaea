/*
 * Serializable request body that carries the sign-in identifier whose status is being polled.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SignInPoll(
    val signInId: String
)
