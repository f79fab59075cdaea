/*
 * Serializable error body pairing an ErrorCode with a human-readable message.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Error (


    val code: ErrorCode,


    val message: kotlin.String,

) {

}
