/*
 * Ktor client helpers for authenticated calls: one attaches a bearer token to outgoing requests,
 * the other maps a failed response's JSON body to an ErrorCode. Both stages of errorCode turn
 * failures into null.
 */
package com.r0adkll.drop

import com.r0adkll.drop.api.models.ErrorCode
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Adds the `Authorization` header to requests through this client. The token is read per request;
 * returning null sends the request without the header.
 */
fun HttpClientConfig<*>.withSession(sessionToken: () -> String?) {
    install(DefaultRequest) {
        sessionToken()?.let { header("Authorization", "Bearer $it") }
    }
}

/**
 * Reads the `code` discriminator from an HTTP error response body, if the body is a JSON error
 * envelope. Null when the body is absent, unreadable, not JSON, or carries an unknown code.
 */
suspend fun errorCode(response: HttpResponse): ErrorCode? {
    val body = try {
        response.bodyAsText()
    } catch (e: CancellationException) {
        // Rethrown before the broad Exception catch so coroutine cancellation is not turned into a
        // null result.
        throw e
    } catch (e: Exception) {
        return null
    }
    return try {
        // A body that is a JSON array or primitive makes jsonObject throw, so it ends up as null
        // below.
        Json.parseToJsonElement(body)
            .jsonObject["code"]
            ?.jsonPrimitive
            ?.content
            ?.let { raw -> ErrorCode.entries.find { it.value == raw } }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
