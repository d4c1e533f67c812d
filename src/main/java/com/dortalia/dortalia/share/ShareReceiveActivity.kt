/*
 * Receives a shared text (ACTION_SEND, text/plain), stores it in the capture inbox with source
 * "share", schedules its upload and closes without showing anything.
 */
package com.dortalia.dortalia.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dortalia.dortalia.widget.CaptureInbox

class ShareReceiveActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (intent.action == Intent.ACTION_SEND && !text.isNullOrBlank()) {
            val id = CaptureInbox.forContext(this).add(title = text, source = "share", projectId = null)
            ShareUploadWorker.enqueue(this, id)
        }
        finish()
    }
}
