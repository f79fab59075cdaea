/*
 * Serializable poll response holding a status plus an optional interval, token and login, each of
 * which defaults to null when it is missing from the input.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SignInPollResult(
    val status: Status,
    val interval: Int? = null,
    val token: String? = null,
    val login: String? = null,
) {
    @Serializable
    enum class Status(val value: String) {
        pending("pending"),
        signed_in("signed_in"),
        denied("denied"),
        expired("expired"),
        unknown_default_open_api("unknown_default_open_api");

        /**
         * String conversion yields the value string, which here matches each constant's name.
         */
        override fun toString(): String = value
    }
}
