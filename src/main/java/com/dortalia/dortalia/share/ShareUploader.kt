/*
 * Uploads one inbox entry. attempt claims the entry through CaptureInbox.beginUpload. send then
 * checks the capture key, the sync credentials and the payload, seals the payload with CaptureSeal
 * and POSTs it as JSON with a bearer token. outcomeFor maps the HTTP status to an Outcome, and
 * that same Outcome picks the inbox call that closes the claim: acknowledge, releaseUpload or
 * endUploadAttempt. On the exception path, attempt itself calls endUploadAttempt before
 * rethrowing.
 */
package com.dortalia.dortalia.share

import android.content.Context
import android.util.Log
import com.dortalia.dortalia.crypto.CaptureSeal
import com.dortalia.dortalia.service.BackgroundSyncCredentialStore
import com.dortalia.dortalia.widget.CaptureInbox
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Carries one stored share from this device to the server's capture
 * endpoint.
 */
object ShareUploader {
    private const val TAG = "SP_SHARE"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    enum class Outcome {
        /** Uploaded and acknowledged in the inbox — nothing more to do. */
        DONE,

        /**
         * Could not be uploaded from here (no capture key, no sync
         * credentials, nothing uploadable, or refused by the server) —
         * handed back to the inbox. Retrying will not help.
         */
        RELEASED,

        /**
         * Something in front of this device failed (no network, server
         * hiccup, a moment too early). Retrying makes sense.
         */
        RETRY,
    }

    /**
     * The 15 second call timeout caps the whole request, even though each phase may take up to 10
     * seconds. A timeout arrives as an IOException and becomes RETRY.
     */
    private val httpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()

    /**
     * Tries to upload one stored share and returns what
     * [com.dortalia.dortalia.share.ShareUploadWorker]
     * should do next.
     */
    fun attempt(
        context: Context,
        id: String,
    ): Outcome {
        val inbox = CaptureInbox.forContext(context)
        // Only Ready gives an entry to send. Done and Busy return at once without any further
        // inbox call.
        val entry =
            when (val r = inbox.beginUpload(id)) {
                is CaptureInbox.UploadStart.Done -> return Outcome.DONE
                // Someone else already holds it — let that one finish, ask
                // again later.
                is CaptureInbox.UploadStart.Busy -> return Outcome.RETRY
                is CaptureInbox.UploadStart.Ready -> r.entry
            }

        return try {
            // On every normal return, send has already closed the claim itself.
            send(context, inbox, id, entry)
        } catch (e: Exception) {
            // Something unexpected went wrong below — end the upload
            // attempt before passing the exception on to
            // ShareUploadWorker, which treats it as RETRY.
            inbox.endUploadAttempt(id)
            // The exception is rethrown instead of mapped here, so the worker logs it and treats
            // it as RETRY.
            throw e
        }
    }

    private fun send(
        context: Context,
        inbox: CaptureInbox,
        id: String,
        entry: JSONObject,
    ): Outcome {
        val key = CaptureKeyStore.get(context)
        val credentials = BackgroundSyncCredentialStore.get(context)
        val payload = payloadOf(entry)
        // A missing key, missing credentials or a payload that SharePayload rejects all return
        // RELEASED, so the worker does not retry.
        if (key == null || credentials == null || !SharePayload.isUploadable(payload)) {
            // Nothing to upload with from here — give the item back.
            inbox.releaseUpload(id)
            return Outcome.RELEASED
        }

        val body =
            try {
                // Only the fields kept by payloadOf are sealed. The id and the key fingerprint are
                // sent in clear beside the ciphertext, and the id is also passed to seal.
                JSONObject()
                    .put("id", id)
                    .put("fingerprint", CaptureSeal.fingerprint(key))
                    .put("ciphertext", CaptureSeal.seal(key, id, payload.toString().toByteArray()))
            } catch (e: Exception) {
                Log.w(TAG, "Share $id could not be sealed, keeping it local", e)
                inbox.releaseUpload(id)
                return Outcome.RELEASED
            }

        // trimEnd removes trailing slashes from baseUrl, so a base ending in '/' still leaves
        // exactly one '/' before api.
        val request =
            Request
                .Builder()
                .url("${credentials.baseUrl.trimEnd('/')}/api/capture/items")
                .header("Authorization", "Bearer ${credentials.accessToken}")
                .post(body.toString().toRequestBody(JSON))
                .build()

        val outcome =
            try {
                // use closes the response on every path. Only the status code is read, never the
                // body.
                httpClient.newCall(request).execute().use { response ->
                    Log.d(TAG, "Share $id upload answered ${response.code}")
                    outcomeFor(response.code)
                }
            } catch (e: IOException) {
                // Only IOException, such as a network error or timeout, maps to RETRY here. Any
                // other exception goes up to attempt.
                Log.d(TAG, "Share $id upload failed: ${e.javaClass.simpleName}")
                Outcome.RETRY
            }

        // Each outcome closes the claim in its own way: the entry is acknowledged, handed back, or
        // kept for the next attempt.
        when (outcome) {
            Outcome.DONE -> inbox.acknowledge(id)
            Outcome.RELEASED -> inbox.releaseUpload(id)
            Outcome.RETRY -> inbox.endUploadAttempt(id)
        }
        return outcome
    }

    /** Hands the share back to the inbox without uploading it. */
    fun release(
        context: Context,
        id: String,
    ) {
        // The worker calls this once its retries run out. It releases the entry directly, without
        // calling beginUpload first.
        CaptureInbox.forContext(context).releaseUpload(id)
    }

    internal fun outcomeFor(status: Int): Outcome =
        when {
            // For example, 201 gives DONE, 408, 429 and 503 give RETRY, and 404 gives RELEASED.
            // 1xx and 3xx codes also fall through to RELEASED.
            status in 200..299 -> Outcome.DONE
            status == 408 || status == 429 || status >= 500 -> Outcome.RETRY
            // 4xx: the server refused *this* item for good — sending the
            // same thing again will only be refused again.
            else -> Outcome.RELEASED
        }

    /** Copies only the fields that are sent to the server. */
    internal fun payloadOf(entry: JSONObject): JSONObject {
        val payload = JSONObject()
        // Fields missing from the entry are left out rather than set to null. Any other fields in
        // the entry are never sent to the server.
        for (field in listOf("v", "title", "notes", "link", "createdAt", "client")) {
            if (entry.has(field)) payload.put(field, entry.get(field))
        }
        return payload
    }
}
