/*
 * The HTTP side of DefaultApi: one Ktor client per instance, which sends a RequestConfig's method to
 * the base URL plus its path, with its query and headers, and decodes JSON with the given Json.
 */
package com.r0adkll.drop.api.infrastructure

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

open class ApiClient {

    private val baseUrl: String

    protected val client: HttpClient

    /**
     * Builds the client on [httpClientEngine] (or the default engine), decoding JSON with
     * [jsonSerializer], then applies [httpClientConfig].
     */
    constructor(
        baseUrl: String,
        httpClientEngine: HttpClientEngine?,
        httpClientConfig: ((HttpClientConfig<*>) -> Unit)?,
        jsonSerializer: Json,
    ) {
        this.baseUrl = baseUrl
        val config: HttpClientConfig<*>.() -> Unit = {
            install(ContentNegotiation) { json(jsonSerializer) }
            httpClientConfig?.invoke(this)
        }
        client = if (httpClientEngine == null) HttpClient(config) else HttpClient(httpClientEngine, config)
    }

    /** Takes a ready client, which brings its own JSON set-up. */
    constructor(baseUrl: String, httpClient: HttpClient) {
        this.baseUrl = baseUrl
        client = httpClient
    }

    /**
     * Sends [body] as it is. The session header comes from the client (withSession), so
     * [authNames] only names the schemes a call takes.
     */
    protected suspend fun <T> request(
        requestConfig: RequestConfig<T>,
        body: Any?,
        authNames: List<String>,
    ): io.ktor.client.statement.HttpResponse = send(requestConfig, body, json = false)

    /** Sends [body] encoded as JSON. */
    protected suspend fun <T> jsonRequest(
        requestConfig: RequestConfig<T>,
        body: Any?,
        authNames: List<String>,
    ): io.ktor.client.statement.HttpResponse = send(requestConfig, body, json = true)

    private suspend fun send(requestConfig: RequestConfig<*>, body: Any?, json: Boolean) = client.request {
        method = HttpMethod.parse(requestConfig.method.name)
        url(baseUrl.trimEnd('/') + requestConfig.path)
        requestConfig.query.forEach { (name, values) -> values.forEach { parameter(name, it) } }
        requestConfig.headers.forEach { (name, value) -> header(name, value) }
        if (json) contentType(ContentType.Application.Json)
        if (body != null) setBody(body)
    }

    companion object {
        /** Accepts the models as the server sends them: unknown fields are skipped. */
        val JSON_DEFAULT: Json = Json { ignoreUnknownKeys = true }
    }
}
