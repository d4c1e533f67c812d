/*
 * Decides whether a capture payload is worth sending: it needs a title or a link.
 */
package com.dortalia.dortalia.share

import org.json.JSONObject

object SharePayload {
    fun isUploadable(payload: JSONObject): Boolean =
        payload.optString("title").isNotBlank() || payload.optString("link").isNotBlank()
}
