/*
 * Device-code sign-in against the update server: starts a sign-in, shows its code, then polls
 * every interval seconds until the server answers, and revokes a session on sign-out.
 */
package com.r0adkll.drop

import com.r0adkll.drop.api.apis.DefaultApi
import com.r0adkll.drop.api.infrastructure.HttpResponse
import com.r0adkll.drop.api.models.ErrorCode
import com.r0adkll.drop.api.models.SignInPoll
import com.r0adkll.drop.api.models.SignInPollResult
import io.ktor.client.engine.HttpClientEngine
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Each signIn call starts a fresh device-code sign-in on the server, and its flow ends after
 * exactly one final state. The api field sends no session header, so signOut builds a separate
 * DefaultApi that carries the token it is given.
 */
internal class SignInClient(
    private val serverUrl: String,
    private val engine: HttpClientEngine,
) {
    private val api = DefaultApi(serverUrl, engine)

    /** [onSignedIn] runs before SignedIn is emitted. */
    fun signIn(onSignedIn: (token: String, login: String) -> Unit): Flow<SignInState> = flow {
        emit(SignInState.Starting)
        val started = api.startSignIn()
        // return@flow emit(...) emits the failure state and then ends the flow, so a start the
        // server refuses is never polled.
        if (!started.success) return@flow emit(failure(started))
        val signIn = started.body()
        emit(SignInState.EnterCode(signIn.userCode, signIn.verificationUri, signIn.expiresAt))

        // Any poll may change the wait, and the new value applies from the next delay. For
        // example, a start interval of 5 followed by a poll that answers 10 makes every later wait
        // 10 seconds.
        var interval = signIn.interval
        while (true) {
            // The wait comes before the first poll, so the first poll happens one interval after
            // the code is shown.
            delay(interval.seconds)
            val polled = api.pollSignIn(SignInPoll(signIn.signInId))
            if (!polled.success) return@flow emit(failure(polled))
            val poll = polled.body()
            poll.interval?.let { interval = it }
            when (poll.status) {
                SignInPollResult.Status.pending -> continue
                SignInPollResult.Status.signed_in -> {
                    // A missing token or login throws IllegalStateException, and the catch below
                    // turns it into Failed with that message, so onSignedIn only ever receives
                    // both values.
                    val token = checkNotNull(poll.token) { "The server signed in without a token." }
                    val login = checkNotNull(poll.login) { "The server signed in without a login." }
                    // This runs before SignedIn is emitted, so whatever onSignedIn records is
                    // already in place when a collector sees SignedIn.
                    onSignedIn(token, login)
                    return@flow emit(SignInState.SignedIn(login))
                }
                SignInPollResult.Status.denied -> return@flow emit(SignInState.Denied)
                SignInPollResult.Status.expired -> return@flow emit(SignInState.Expired)
                SignInPollResult.Status.unknown_default_open_api ->
                    return@flow emit(SignInState.Failed("The server gave an answer Drop doesn't understand."))
            }
        }
    }.catch { emit(SignInState.Failed(it.message ?: "The sign-in failed.", it)) }

    /** Revokes [token] on the server. */
    suspend fun signOut(token: String) {
        DefaultApi(serverUrl, engine, { it.withSession { token } }).signOut()
    }

    /**
     * Only the sign_in_unavailable error code maps to Unavailable. Any other code, or none, gives
     * Failed naming the HTTP status, such as "The server answered HTTP 500."
     */
    private suspend fun failure(response: HttpResponse<*>): SignInState =
        when (errorCode(response.response)) {
            ErrorCode.sign_in_unavailable -> SignInState.Unavailable
            else -> SignInState.Failed("The server answered HTTP ${response.status}.")
        }
}
