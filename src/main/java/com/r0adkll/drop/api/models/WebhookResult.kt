/*
 * Serializable webhook response carrying a single result status; printing a result yields its
 * string value.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
data class WebhookResult(
    val result: Result,
) {

    @Serializable
    enum class Result(val value: String) {
        applied("applied"), ignored("ignored"), unknown_default_open_api("unknown_default_open_api");

        override fun toString(): String = value
    }

}
