/*
 * Serializable update-check result pairing a status with an update, which defaults to null when
 * omitted.
 */
package com.r0adkll.drop.api.models

import com.r0adkll.drop.Update
import kotlinx.serialization.Serializable

@Serializable
public data class UpdateCheck(
    val status: Status,
    val update: Update? = null,
) {

    @Serializable
    public enum class Status(public val value: String) {
        up_to_date("up_to_date"), update("update"), channel_ended("channel_ended"),
        reinstall_required("reinstall_required"), unknown_default_open_api("unknown_default_open_api");

        /**
         * Printing a status gives its string value, such as up_to_date.
         */
        override fun toString(): String = value
    }

}
