/*
 * A persisted inbox of captured entries (quick adds and shares), one JSON object per id. An
 * upload claims an entry with beginUpload and closes the claim with endUploadAttempt (kept for a
 * later attempt), releaseUpload (handed back to the app to take locally) or acknowledge (on the
 * server). A claim older than CLAIM_TIMEOUT_MS counts as abandoned.
 */
package com.dortalia.dortalia.widget

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class CaptureInbox private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    sealed interface UploadStart {
        /** Already acknowledged, released or gone: nothing to upload. */
        object Done : UploadStart

        /** Claimed by another attempt that hasn't ended. */
        object Busy : UploadStart

        data class Ready(val entry: JSONObject) : UploadStart
    }

    fun add(title: String, source: String, projectId: String?): String {
        val id = UUID.randomUUID().toString()
        val entry = JSONObject()
            .put("v", 1)
            .put("title", title.trim())
            .put("notes", "")
            .put("link", "")
            .put("createdAt", System.currentTimeMillis())
            .put("client", "android")
            .put("source", source)
            .put("projectId", projectId ?: JSONObject.NULL)
            .put(KEY_STATE, STATE_PENDING)
        synchronized(LOCK) { write(id, entry) }
        return id
    }

    fun beginUpload(id: String): UploadStart = synchronized(LOCK) {
        val entry = read(id)
        when {
            entry == null || entry.optString(KEY_STATE) != STATE_PENDING -> UploadStart.Done
            System.currentTimeMillis() - entry.optLong(KEY_CLAIMED_AT, 0L) < CLAIM_TIMEOUT_MS -> UploadStart.Busy
            else -> {
                write(id, entry.put(KEY_CLAIMED_AT, System.currentTimeMillis()))
                UploadStart.Ready(entry)
            }
        }
    }

    fun endUploadAttempt(id: String) = close(id, STATE_PENDING)

    fun releaseUpload(id: String) = close(id, STATE_RELEASED)

    fun acknowledge(id: String) = close(id, STATE_ACKNOWLEDGED)

    private fun close(id: String, state: String) {
        synchronized(LOCK) { read(id)?.let { write(id, it.put(KEY_STATE, state).put(KEY_CLAIMED_AT, 0L)) } }
    }

    private fun read(id: String): JSONObject? = prefs.getString(id, null)?.let { JSONObject(it) }

    private fun write(id: String, entry: JSONObject) {
        prefs.edit().putString(id, entry.toString()).commit()
    }

    companion object {
        const val PREFS_NAME = "DortaliaCaptureInbox"
        const val KEY_STATE = "state"
        const val STATE_PENDING = "pending"
        const val STATE_RELEASED = "released"
        const val STATE_ACKNOWLEDGED = "acknowledged"
        private const val KEY_CLAIMED_AT = "claimedAt"
        private const val CLAIM_TIMEOUT_MS = 10 * 60 * 1000L
        private val LOCK = Any()

        fun forContext(context: Context): CaptureInbox = CaptureInbox(context)
    }
}
