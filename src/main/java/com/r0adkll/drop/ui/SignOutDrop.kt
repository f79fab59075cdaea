/*
 * Signs out of Drop, and only afterwards flags another-account state.
 */
package com.r0adkll.drop.ui

import androidx.compose.runtime.MutableState
import com.r0adkll.drop.Drop
import java.io.IOException

internal suspend fun signOutDrop(
    drop: Drop,
    anotherAccount: MutableState<Boolean>
) {
    try {
        drop.signOut()
    } catch (e: IOException) {
        // The server couldn't be reached to revoke the session, but Drop has already forgotten it
        // here, so this device is signed out all the same.
    }
    anotherAccount.value = true
}
