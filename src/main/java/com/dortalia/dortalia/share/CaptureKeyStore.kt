/*
 * The server's capture public key (SPKI, base64), as CaptureSeal takes it; null until stored.
 */
package com.dortalia.dortalia.share

import android.content.Context

object CaptureKeyStore {
    private const val PREFS_NAME = "DortaliaCaptureKey"
    private const val KEY = "publicKeySpki"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun get(context: Context): String? = prefs(context).getString(KEY, null)

    fun save(context: Context, publicKeySpkiBase64: String) {
        prefs(context).edit().putString(KEY, publicKeySpkiBase64).apply()
    }
}
