/*
 * Mirrors each emitted SignInState into Compose state, and after a SignedIn emission runs a Drop
 * check before collection moves on to the next value.
 */
package com.r0adkll.drop.ui

import androidx.compose.runtime.MutableState
import com.r0adkll.drop.Drop
import com.r0adkll.drop.SignInState
import kotlinx.coroutines.flow.FlowCollector

internal class SignInCollector(
    private val drop: Drop,
    private val signIn: MutableState<SignInState>
) : FlowCollector<SignInState> {

    override suspend fun emit(value: SignInState) {
        signIn.value = value
        if (value is SignInState.SignedIn) {
            drop.check()
        }
    }
}
