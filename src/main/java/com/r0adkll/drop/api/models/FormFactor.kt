/*
 * Enumerates serialized form factor strings, each entry carrying its wire value so toString
 * returns it, while the companion encodes only FormFactor instances and decodes arbitrary values
 * by case-insensitive string matching.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Form factor classification.
 *
 * Values: mobile, wear, unknown_default_open_api
 */
@Serializable
enum class FormFactor(val value: kotlin.String) {

    @SerialName(value = "mobile") mobile("mobile"),

    @SerialName(value = "wear") wear("wear"),

    /**
     * Decode resolves this entry only when its name is matched, since it has no fallback role in
     * decode.
     */
    @SerialName(value = "unknown_default_open_api") unknown_default_open_api("unknown_default_open_api");

    /**
     * Override [toString()] to avoid using the enum variable name as the value, and instead use
     * the actual value defined in the API spec file.
     */
    override fun toString(): String = value

    companion object {
        /**
         * Converts the provided [data] to a [String] on success, null otherwise.
         */
        fun encode(data: kotlin.Any?): kotlin.String? = if (data is FormFactor) "$data" else null

        /**
        * Returns a valid [FormFactor] for [data], null otherwise.
        */
        fun decode(data: kotlin.Any?): FormFactor? = data?.let {
            // Input is stringified and lowercased, so "WEAR" or the entry wear both resolve to
            // wear, while null or unmatched input yields null.
            val normalizedData = "$it".lowercase()
            FormFactor.entries.firstOrNull { value ->
                it == value || normalizedData == "$value".lowercase()
            }
        }
    }
}
