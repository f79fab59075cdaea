/*
 * What one API call sends: its method, path, query and headers, and whether it takes the session.
 */
package com.r0adkll.drop.api.infrastructure

data class RequestConfig<T>(
    val method: RequestMethod,
    val path: String,
    val headers: Map<String, String>,
    val query: Map<String, List<String>>,
    val requiresAuthentication: Boolean,
)

/** The HTTP methods the API uses. */
enum class RequestMethod {
    GET, POST, DELETE
}
