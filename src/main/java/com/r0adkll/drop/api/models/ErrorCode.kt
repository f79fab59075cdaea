/*
 * Enumerates the error codes the API can report, each tied to a wire string by both SerialName and
 * its value property. Serialization reads the SerialName strings, while toString returns value, so
 * string templates produce the wire form. The companion's encode and decode both depend on that
 * toString.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ErrorCode(val value: kotlin.String) {

    /**
     * SerialName and the constructor argument carry the same string and must stay equal:
     * serialization reads the first, while toString, encode and decode read the second.
     */
    @SerialName(value = "not_found")
    not_found("not_found"),

    @SerialName(value = "internal")
    `internal`("internal"),

    @SerialName(value = "invalid_request")
    invalid_request("invalid_request"),

    @SerialName(value = "token_missing")
    token_missing("token_missing"),

    @SerialName(value = "token_invalid")
    token_invalid("token_invalid"),

    @SerialName(value = "owner_not_listed")
    owner_not_listed("owner_not_listed"),

    @SerialName(value = "app_not_installed")
    app_not_installed("app_not_installed"),

    @SerialName(value = "repository_not_selected")
    repository_not_selected("repository_not_selected"),

    @SerialName(value = "webhook_signature_invalid")
    webhook_signature_invalid("webhook_signature_invalid"),

    @SerialName(value = "event_not_allowed")
    event_not_allowed("event_not_allowed"),

    @SerialName(value = "product_bound_to_other_repository")
    product_bound_to_other_repository("product_bound_to_other_repository"),

    @SerialName(value = "channel_invalid")
    channel_invalid("channel_invalid"),

    @SerialName(value = "channel_ref_mismatch")
    channel_ref_mismatch("channel_ref_mismatch"),

    @SerialName(value = "channel_ended")
    channel_ended("channel_ended"),

    @SerialName(value = "default_branch_ref_invalid")
    default_branch_ref_invalid("default_branch_ref_invalid"),

    @SerialName(value = "build_exists_for_run")
    build_exists_for_run("build_exists_for_run"),

    @SerialName(value = "build_removed")
    build_removed("build_removed"),

    @SerialName(value = "build_not_found")
    build_not_found("build_not_found"),

    @SerialName(value = "build_run_mismatch")
    build_run_mismatch("build_run_mismatch"),

    @SerialName(value = "file_missing")
    file_missing("file_missing"),

    @SerialName(value = "file_size_mismatch")
    file_size_mismatch("file_size_mismatch"),

    @SerialName(value = "file_checksum_mismatch")
    file_checksum_mismatch("file_checksum_mismatch"),

    @SerialName(value = "product_not_found")
    product_not_found("product_not_found"),

    @SerialName(value = "sign_in_required")
    sign_in_required("sign_in_required"),

    @SerialName(value = "no_access")
    no_access("no_access"),

    @SerialName(value = "sign_in_unavailable")
    sign_in_unavailable("sign_in_unavailable"),

    @SerialName(value = "github_unavailable")
    github_unavailable("github_unavailable"),

    @SerialName(value = "unknown_default_open_api")
    unknown_default_open_api("unknown_default_open_api");

    /**
     * Returns the API value instead of the enum constant name.
     */
    override fun toString(): String {
        // encode and decode both build strings with "$data" templates, which call this method, so
        // changing it changes what they produce and accept.
        return value
    }

    /**
     * Helpers for converting to and from the wire string, comparing by value rather than constant
     * name.
     */
    companion object {
        /**
         * Converts the provided [data] to a [String] on success, null otherwise.
         */
        fun encode(data: kotlin.Any?): kotlin.String? = if (data is ErrorCode) "$data" else null

        /**
         * Returns a valid [ErrorCode] for [data], null otherwise.
         */
        fun decode(data: kotlin.Any?): ErrorCode? = data?.let {
            // Null input stops at let and returns null. Lowercasing both sides makes the match
            // case-insensitive, so "NOT_FOUND" and "Not_Found" both yield not_found.
            val normalizedData = "$it".lowercase()
            // An ErrorCode passed in matches itself first. Otherwise the first entry whose
            // lowercased value equals the input wins, and no match gives null.
            entries.firstOrNull { value ->
                it == value || normalizedData == "$value".lowercase()
            }
        }
    }
}
