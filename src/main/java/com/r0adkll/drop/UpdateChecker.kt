/*
 * Asks the server about the installed build through DefaultApi and turns each answer, error
 * envelope or failure into an UpdateCheckResult. Nothing but cancellation is thrown.
 */
package com.r0adkll.drop

import com.r0adkll.drop.api.apis.DefaultApi
import com.r0adkll.drop.api.infrastructure.HttpResponse
import com.r0adkll.drop.api.models.BuildCheck
import com.r0adkll.drop.api.models.ErrorCode
import com.r0adkll.drop.api.models.UpdateCheck
import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.CancellationException

/**
 * sessionToken is handed to withSession as a function rather than a value. Both checks share one
 * path through ask, so each one differs only in the call it makes and in how it reads the body.
 */
internal class UpdateChecker(
    serverUrl: String,
    engine: HttpClientEngine,
    sessionToken: () -> String?,
) {
    private val api = DefaultApi(serverUrl, engine, { it.withSession(sessionToken) })

    /** The newest build on the installed build's channel. */
    suspend fun check(installed: InstalledBuild): UpdateCheckResult = ask({
        // with(installed) spreads the installed build's fields into the query in the order
        // checkForUpdate takes them.
        with(installed) { api.checkForUpdate(applicationId, channel, signer, versionCode, runId, formFactor) }
    }) { check ->
        when (check.status) {
            UpdateCheck.Status.up_to_date -> UpdateCheckResult.UpToDate
            // An update status that arrives without its update body gives null, which ask turns
            // into Failed "doesn't understand" with the body text.
            UpdateCheck.Status.update -> check.update?.let(UpdateCheckResult::Available)
            // channel_ended is the only status in this list whose update is passed on even when it
            // is null.
            UpdateCheck.Status.channel_ended -> UpdateCheckResult.ChannelEnded(check.update)
            UpdateCheck.Status.reinstall_required -> check.update?.let(UpdateCheckResult::ReinstallRequired)
            UpdateCheck.Status.unknown_default_open_api -> null
        }
    }

    /** The build [buildId], as it stands against the installed build. */
    suspend fun check(installed: InstalledBuild, buildId: String): UpdateCheckResult = ask({
        // The same installed-build fields are sent here, with buildId naming the one build to
        // check against them.
        with(installed) { api.checkBuild(buildId, applicationId, channel, signer, versionCode, runId, formFactor) }
    }) { check ->
        when (check.status) {
            BuildCheck.Status.installed -> UpdateCheckResult.AlreadyInstalled
            BuildCheck.Status.expired -> check.expired?.let(UpdateCheckResult::BuildExpired)
            BuildCheck.Status.reinstall_required -> check.update?.let(UpdateCheckResult::ReinstallRequired)
            BuildCheck.Status.update -> check.update?.let(UpdateCheckResult::Available)
            // The install status maps to OpenedInApp when the answer carries an update, and to
            // null (so Failed) when it does not.
            BuildCheck.Status.install -> check.update?.let(UpdateCheckResult::OpenedInApp)
            BuildCheck.Status.unknown_default_open_api -> null
        }
    }

    /** [read] gives null for an answer that lacks what its status promises. */
    private suspend fun <T : Any> ask(
        call: suspend () -> HttpResponse<T>,
        read: (T) -> UpdateCheckResult?,
    ): UpdateCheckResult = try {
        val response = call()
        if (response.success) {
            val body = response.body()
            read(body) ?: UpdateCheckResult.Failed("The server gave an answer Drop doesn't understand: $body")
        } else {
            // These three error codes get results of their own. Any other code, or a body without
            // one, gives Failed with the status, such as "The server answered HTTP 404."
            when (errorCode(response.response)) {
                ErrorCode.sign_in_required -> UpdateCheckResult.SignInRequired
                ErrorCode.no_access -> UpdateCheckResult.NoAccess
                ErrorCode.product_not_found -> UpdateCheckResult.UnknownProduct
                else -> UpdateCheckResult.Failed("The server answered HTTP ${response.status}.")
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops. The catch-all below
        // would otherwise turn it into a Failed result.
        throw e
    } catch (e: Exception) {
        // Network and decoding errors become Failed and keep the exception. An exception without a
        // message falls back to "The check failed."
        UpdateCheckResult.Failed(e.message ?: "The check failed.", e)
    }
}
