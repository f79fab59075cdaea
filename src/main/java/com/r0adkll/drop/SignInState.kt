/*
 * Steps and outcomes a sign-in attempt can report; being sealed, callers can handle every case
 * exhaustively with when.
 */
package com.r0adkll.drop

import kotlin.time.Instant

/** State of a sign-in attempt. */
sealed interface SignInState {
    data object Starting : SignInState

    /**
     * Carries the code to show the user, where to enter it, and when it expires.
     */
    data class EnterCode(
        val userCode: String,
        val verificationUri: String,
        val expiresAt: Instant,
    ) : SignInState

    data class SignedIn(val login: String) : SignInState

    data object Denied : SignInState

    /** The code expired before authorization completed. */
    data object Expired : SignInState

    data object Unavailable : SignInState

    data class Failed(val message: String, val cause: Throwable? = null) : SignInState
}
