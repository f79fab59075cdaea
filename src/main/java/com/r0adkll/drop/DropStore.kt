/*
 * Keeps one update record and one login session in private SharedPreferences under fixed keys. All
 * writes use apply, so they reach disk asynchronously, while later reads in the same process see
 * them at once.
 */
package com.r0adkll.drop

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * Persists a single [SavedUpdate] and the saved session in [SharedPreferences].
 *
 * The [SavedUpdate] is stored as one JSON-encoded entry.
 */
internal class DropStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("com.r0adkll.drop", Context.MODE_PRIVATE)

    /**
     * A stored entry that fails to decode yields null, exactly as if nothing were saved, instead
     * of throwing.
     */
    fun load(): SavedUpdate? = preferences.getString(KEY, null)
        ?.let { runCatching { JSON.decodeFromString(SavedUpdate.serializer(), it) }.getOrNull() }

    fun save(saved: SavedUpdate) {
        preferences.edit().putString(KEY, JSON.encodeToString(SavedUpdate.serializer(), saved)).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    /** The saved session (token + login), or null if none. */
    fun loadSession(): SavedSession? {
        // A session is returned only when both token and login are stored. If either is missing,
        // the result is null.
        val token = preferences.getString(SESSION_TOKEN, null) ?: return null
        val login = preferences.getString(SESSION_LOGIN, null) ?: return null
        return SavedSession(token = token, login = login)
    }

    fun saveSession(session: SavedSession) {
        preferences.edit()
            .putString(SESSION_TOKEN, session.token)
            .putString(SESSION_LOGIN, session.login)
            .apply()
    }

    fun clearSession() {
        preferences.edit().remove(SESSION_TOKEN).remove(SESSION_LOGIN).apply()
    }

    private companion object {
        const val KEY = "saved_update"
        const val SESSION_TOKEN = "session_token"
        const val SESSION_LOGIN = "session_login"
        /**
         * Ignoring unknown keys lets stored entries that carry extra fields still decode into
         * SavedUpdate.
         */
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
