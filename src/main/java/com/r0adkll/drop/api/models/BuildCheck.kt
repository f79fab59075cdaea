/*
 * Serializable result of a build check, with a required status plus update and expired details
 * that default to null when absent from the serialized input.
 */
package com.r0adkll.drop.api.models

import com.r0adkll.drop.Update
import kotlinx.serialization.Serializable

@Serializable
data class BuildCheck(
    val status: Status,
    val update: Update? = null,
    val expired: ExpiredBuild? = null
) {
    @Serializable
    enum class Status(val value: String) {
        installed("installed"),
        expired("expired"),
        reinstall_required("reinstall_required"),
        update("update"),
        install("install"),
        unknown_default_open_api("unknown_default_open_api");

        /**
         * Prints the value string, which matches each constant's own name.
         */
        override fun toString(): String = value
    }
}
