/*
 * Serializable icon metadata: a size under JSON key "size", a SHA-256 string and a content type
 * whose constants map to MIME strings.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IconDescriptor(
    @SerialName(value = "size")
    val propertySize: Int,
    val sha256: String,
    val contentType: ContentType,
) {
    @Serializable
    enum class ContentType(val value: String) {
        @SerialName(value = "image/png")
        imageSlashPng("image/png"),

        @SerialName(value = "image/webp")
        imageSlashWebp("image/webp"),

        /**
         * Lacking SerialName, this constant serializes as its own name, which equals its value.
         */
        unknown_default_open_api("unknown_default_open_api");

        override fun toString(): String = value
    }
}
