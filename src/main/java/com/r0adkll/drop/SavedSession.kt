/*
 * Holds a session token together with the login it belongs to.
 */
package com.r0adkll.drop

data class SavedSession(
    val token: String,
    val login: String,
)
