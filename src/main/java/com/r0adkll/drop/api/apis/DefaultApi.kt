/*
 * Wraps each endpoint of the drop HTTP API in one suspend method on an ApiClient subclass. Every
 * method follows the same path. It fills a query map from its non-null arguments, then builds a
 * RequestConfig with the HTTP method, path and whether the session scheme applies. It hands that
 * config and a body to the inherited request or jsonRequest, and wraps the raw response in an
 * HttpResponse tied to a TypedBodyProvider for the expected model. The methods keep no state of
 * their own, so calls are independent and can be made in any order; shared client state lives in
 * ApiClient.
 */
package com.r0adkll.drop.api.apis

import com.r0adkll.drop.api.infrastructure.ApiClient
import com.r0adkll.drop.api.infrastructure.BodyProvider
import com.r0adkll.drop.api.infrastructure.HttpResponse
import com.r0adkll.drop.api.infrastructure.RequestConfig
import com.r0adkll.drop.api.infrastructure.RequestMethod
import com.r0adkll.drop.api.infrastructure.TypedBodyProvider
import com.r0adkll.drop.api.models.BuildCheck
import com.r0adkll.drop.api.models.FormFactor
import com.r0adkll.drop.api.models.Health
import com.r0adkll.drop.api.models.SignIn
import com.r0adkll.drop.api.models.SignInPoll
import com.r0adkll.drop.api.models.SignInPollResult
import com.r0adkll.drop.api.models.UpdateCheck

import io.ktor.client.HttpClient
import io.ktor.util.reflect.TypeInfo

import kotlin.reflect.typeOf

import kotlinx.serialization.json.Json

open class DefaultApi: ApiClient {

    /**
     * Lets ApiClient build its own HttpClient from an optional engine and configuration block,
     * decoding with ApiClient.JSON_DEFAULT unless another Json is given; without an explicit
     * baseUrl every path below is resolved against the default host.
     */
    constructor(
        baseUrl: String = "https://drop.example.com",
        httpClientEngine: io.ktor.client.engine.HttpClientEngine? = null,
        httpClientConfig: ((io.ktor.client.HttpClientConfig<*>) -> Unit)? = null,
        jsonSerializer: Json = ApiClient.JSON_DEFAULT
    ) : super(baseUrl, httpClientEngine, httpClientConfig, jsonSerializer)

    /**
     * Takes an already built HttpClient, so no engine, configuration block or Json instance is
     * passed on to ApiClient here.
     */
    constructor(
        baseUrl: String,
        httpClient: HttpClient
    ) : super(baseUrl, httpClient)

    /**
     * Check if there's an update for a given build
     * @param buildId  Build ID
     * @param applicationId  Application ID
     * @param channel  Channel
     * @param signer  Signer
     * @param versionCode  Version code
     * @param runId  Run ID (optional)
     * @param formFactor  Form factor (optional)
     * @return HttpResponse<BuildCheck>
     */
     @Suppress("UNCHECKED_CAST")
    open suspend fun checkBuild(buildId: String, applicationId: kotlin.String?, channel: kotlin.String?, signer: kotlin.String?, versionCode: kotlin.Int, runId: kotlin.Long? = null, formFactor: FormFactor? = null) : HttpResponse<BuildCheck> {
        // The auth names handed to request; only the methods whose config sets
        // requiresAuthentication to true list "dropSession", while the others pass an empty list.
        val localVariableAuthNames = listOf("dropSession")
        // A GET carries no payload, so Ktor's EmptyContent is sent as the body.
        val localVariableBody = io.ktor.client.utils.EmptyContent

        // Each key maps to a list of strings, but here every parameter gets exactly one value, and
        // a null argument is left out rather than sent empty. For example, applicationId null,
        // channel "beta" and versionCode 12 yield only channel=beta and versionCode=12.
        // mutableMapOf keeps insertion order, so keys appear in the order of the lines below.
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        applicationId?.apply { localVariableQuery["applicationId"] = listOf("$applicationId") }
        channel?.apply { localVariableQuery["channel"] = listOf("$channel") }
        runId?.apply { localVariableQuery["runId"] = listOf("$runId") }
        signer?.apply { localVariableQuery["signer"] = listOf("$signer") }
        // versionCode is a non-null Int, so it is always in the query, including when it is 0 or
        // negative.
        versionCode.apply { localVariableQuery["versionCode"] = listOf("$versionCode") }
        // The form factor is sent as its value property, not its enum name.
        formFactor?.apply { localVariableQuery["formFactor"] = listOf("${formFactor.value}") }

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        // The {buildId} token is swapped for the argument's string exactly as given; for example,
        // buildId "abc" gives /api/v1/builds/abc/update.
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.GET,
            path = "/api/v1/builds/{buildId}/update".replace("{"+"buildId"+"}", "$buildId"),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // request is used because the body is EmptyContent rather than a model that needs JSON
        // encoding; it suspends until the response arrives.
        val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
        )

        // Wrap the raw response with a body provider for the expected type
        val type = try { typeOf<BuildCheck>() } catch (e: Throwable) { null }
        // If typeOf throws, type stays null and the TypeInfo carries only the KClass, which is
        // enough for a non-generic model like BuildCheck.
        val provider: BodyProvider<BuildCheck> = TypedBodyProvider(TypeInfo(BuildCheck::class, type))
        // The caller gets the raw response together with the provider that knows to read its body
        // as BuildCheck.
        return HttpResponse(response, provider)
    }

    /**
     * Check if there's an update for the current session
     * @param applicationId  Application ID
     * @param channel  Channel
     * @param signer  Signer
     * @param versionCode  Version code
     * @param runId  Run ID (optional)
     * @param formFactor  Form factor (optional)
     * @return HttpResponse<UpdateCheck>
     */
     @Suppress("UNCHECKED_CAST")
    open suspend fun checkForUpdate(applicationId: kotlin.String?, channel: kotlin.String?, signer: kotlin.String?, versionCode: kotlin.Int, runId: kotlin.Long? = null, formFactor: FormFactor? = null) : HttpResponse<UpdateCheck> {
        // Same auth and query rules as checkBuild, but the path holds no build id, so the request
        // is identified only by its query and the dropSession credentials.
        val localVariableAuthNames = listOf("dropSession")
        val localVariableBody = io.ktor.client.utils.EmptyContent

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        // Identical query building to checkBuild: null arguments are dropped, versionCode is
        // always sent and formFactor uses its value.
        applicationId?.apply { localVariableQuery["applicationId"] = listOf("$applicationId") }
        channel?.apply { localVariableQuery["channel"] = listOf("$channel") }
        runId?.apply { localVariableQuery["runId"] = listOf("$runId") }
        signer?.apply { localVariableQuery["signer"] = listOf("$signer") }
        versionCode.apply { localVariableQuery["versionCode"] = listOf("$versionCode") }
        formFactor?.apply { localVariableQuery["formFactor"] = listOf("${formFactor.value}") }

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.GET,
            path = "/api/v1/update",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
        )

        // Wrap the raw response with a body provider for the expected type
        val type = try { typeOf<UpdateCheck>() } catch (e: Throwable) { null }
        // Same typeOf fallback as checkBuild, here for UpdateCheck.
        val provider: BodyProvider<UpdateCheck> = TypedBodyProvider(TypeInfo(UpdateCheck::class, type))
        return HttpResponse(response, provider)
    }

    /**
     * Health check
     * @return HttpResponse<Health>
     */
     @Suppress("UNCHECKED_CAST")
    open suspend fun getHealth() : HttpResponse<Health> {
        // The health check lists no auth names and sets requiresAuthentication false, so it can be
        // called without a session.
        val localVariableAuthNames = listOf<String>()
        val localVariableBody = io.ktor.client.utils.EmptyContent

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.GET,
            path = "/api/v1/health",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = false,
        )

        // A body-less GET, so the plain request path is used.
        val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
        )

        // Wrap the raw response with a body provider for the expected type
        val type = try { typeOf<Health>() } catch (e: Throwable) { null }
        val provider: BodyProvider<Health> = TypedBodyProvider(TypeInfo(Health::class, type))
        return HttpResponse(response, provider)
    }

    /**
     * Poll sign-in state
     * @param signInPoll Poll request
     * @return HttpResponse<SignInPollResult>
     */
     @Suppress("UNCHECKED_CAST")
    open suspend fun pollSignIn(signInPoll: SignInPoll) : HttpResponse<SignInPollResult> {
        // Polling lists no auth names, matching the requiresAuthentication false in its config.
        val localVariableAuthNames = listOf<String>()
        // Unlike the other methods, the body is the SignInPoll model itself rather than
        // EmptyContent.
        val localVariableBody = signInPoll

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/api/v1/sign-in/poll",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = false,
        )

        // jsonRequest is used instead of request because the SignInPoll body must be serialized as
        // JSON, presumably with the Json given to the constructor.
        val response = jsonRequest(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
        )

        // Wrap the raw response with a body provider for the expected type
        val type = try { typeOf<SignInPollResult>() } catch (e: Throwable) { null }
        // The result is read as SignInPollResult through the same TypeInfo fallback as the other
        // methods.
        val provider: BodyProvider<SignInPollResult> = TypedBodyProvider(TypeInfo(SignInPollResult::class, type))
        return HttpResponse(response, provider)
    }

    /**
     * Sign out the current session
     * @return HttpResponse<Unit>
     */
     @Suppress("UNCHECKED_CAST")
    open suspend fun signOut() : HttpResponse<Unit> {
        // Sign-out needs the session credentials, so it lists dropSession and sends a DELETE with
        // an empty body.
        val localVariableAuthNames = listOf("dropSession")
        val localVariableBody = io.ktor.client.utils.EmptyContent

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.DELETE,
            path = "/api/v1/session",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // Only the status matters to callers, since the body type below is Unit.
        val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
        )

        // Wrap the raw response with a body provider for the expected type
        val type = try { typeOf<Unit>() } catch (e: Throwable) { null }
        // With Unit as the type, the provider has no model fields to fill; the HttpResponse still
        // exposes the raw response.
        val provider: BodyProvider<Unit> = TypedBodyProvider(TypeInfo(Unit::class, type))
        return HttpResponse(response, provider)
    }

    /**
     * Start a sign-in
     * @return HttpResponse<SignIn>
     */
     @Suppress("UNCHECKED_CAST")
    open suspend fun startSignIn() : HttpResponse<SignIn> {
        // Starting a sign-in lists no auth names and posts an empty body; the server's reply is
        // read as SignIn.
        val localVariableAuthNames = listOf<String>()
        val localVariableBody = io.ktor.client.utils.EmptyContent

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/api/v1/sign-in",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = false,
        )

        // request rather than jsonRequest, because EmptyContent needs no JSON encoding even on a
        // POST.
        val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
        )

        // Wrap the raw response with a body provider for the expected type
        val type = try { typeOf<SignIn>() } catch (e: Throwable) { null }
        // The SignIn reply gets the same wrapping as every other method, so callers handle all
        // endpoints the same way.
        val provider: BodyProvider<SignIn> = TypedBodyProvider(TypeInfo(SignIn::class, type))
        return HttpResponse(response, provider)
    }

}
