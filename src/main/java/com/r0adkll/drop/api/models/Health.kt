/*
 * Health-check response carrying one serializable status value.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Health(
    val status: Status,
) {
    @Serializable
    enum class Status(val value: String) {
        ok("ok"),

        unknown_default_open_api("unknown_default_open_api");

        /**
         * Yields the wire string, matching the serialized constant name.
         */
        override fun toString(): String = value
    }
}
