/*
 * Stores what the background jobs need to reach the sync server: its base URL, the access token
 * and, when the sync file is encrypted, the encryption password that builds the decryptor.
 */
package com.dortalia.dortalia.service

import android.content.Context

data class BackgroundSyncCredentials(
    val baseUrl: String,
    val accessToken: String,
    val encryptKey: String? = null,
)

object BackgroundSyncCredentialStore {
    private const val PREFS_NAME = "DortaliaBackgroundSync"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The stored credentials, or null when no base URL and token are stored. */
    fun get(context: Context): BackgroundSyncCredentials? {
        val prefs = prefs(context)
        val baseUrl = prefs.getString("baseUrl", null) ?: return null
        val accessToken = prefs.getString("accessToken", null) ?: return null
        return BackgroundSyncCredentials(baseUrl, accessToken, prefs.getString("encryptKey", null))
    }

    fun hasAnyCredentials(context: Context): Boolean = get(context) != null

    fun save(context: Context, credentials: BackgroundSyncCredentials) {
        prefs(context).edit()
            .putString("baseUrl", credentials.baseUrl)
            .putString("accessToken", credentials.accessToken)
            .putString("encryptKey", credentials.encryptKey)
            .apply()
    }
}
