package com.r0adkll.drop.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @param propertySize Size of file in bytes
 * @param sha256 SHA-256 hash of the file
 */
@Serializable
data class FileDescriptor(
    @SerialName("size")
    val propertySize: Long,

    val sha256: String
)
