/*
 * Signs out of Drop, and only afterwards flags another-account state.
 */
package com.r0adkll.drop.ui

import androidx.compose.runtime.MutableState
import com.r0adkll.drop.Drop

internal suspend fun signOutDrop(
    drop: Drop,
    anotherAccount: MutableState<Boolean>
) {
    drop.signOut()
    anotherAccount.value = true
}
