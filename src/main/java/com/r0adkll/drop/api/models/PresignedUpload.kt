/*
 * Serializable description of an upload request: the target URL, an HTTP method and the headers to
 * send.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
data class PresignedUpload(
    val url: String,
    val method: Method,
    val headers: Map<String, String>,
) {

    @Serializable
    enum class Method(val value: String) {
        PUT("PUT"),
        unknown_default_open_api("unknown_default_open_api"),
        ;

        /**
         * toString returns the string value, so PUT prints as "PUT".
         */
        override fun toString(): String = value
    }
}
