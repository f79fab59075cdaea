/*
 * A raw Ktor response paired with the BodyProvider that reads its body as the call's model.
 */
package com.r0adkll.drop.api.infrastructure

import io.ktor.client.call.body
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo

open class HttpResponse<T : Any>(
    val response: io.ktor.client.statement.HttpResponse,
    private val provider: BodyProvider<T>,
) {
    /** The HTTP status code. */
    val status: Int = response.status.value

    /** Whether the status is 2xx. */
    val success: Boolean = response.status.isSuccess()

    suspend fun body(): T = provider.body(response)
}

interface BodyProvider<T : Any> {
    suspend fun body(response: io.ktor.client.statement.HttpResponse): T
}

/** Reads the body as [type] through the client's content negotiation. */
class TypedBodyProvider<T : Any>(private val type: TypeInfo) : BodyProvider<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun body(response: io.ktor.client.statement.HttpResponse): T = response.body(type) as T
}
