/*
 * Seeds a local server with a sync file holding one future reminder, and saves the background sync
 * credentials and the capture key. It then launches the activity from a launcher intent and prints
 * the loaded URL and the result of one reminder sync. Robolectric supplies the Android runtime.
 */
package com.dortalia.dortalia

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.dortalia.dortalia.service.BackgroundSyncCredentialStore
import com.dortalia.dortalia.service.BackgroundSyncCredentials
import com.dortalia.dortalia.service.SyncReminderScheduler
import com.dortalia.dortalia.share.CaptureKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The README's start command: the stand-in server, then the launcher activity. Not a test. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubServer("start-token").use { server ->
            server.syncFile = """pf_1__{"state":{"task":{"entities":{"t1":{"id":"t1","title":"Start",""" +
                """"remindAt":${System.currentTimeMillis() + 3_600_000}}}}}}"""
            BackgroundSyncCredentialStore.save(app, BackgroundSyncCredentials(server.baseUrl, "start-token"))
            CaptureKeyStore.save(app, server.publicKeySpki)
            println("Stand-in server at ${server.baseUrl}")
            // The system property "launch.url" replaces the default address given to the intent.
            val url = System.getProperty("launch.url", "https://dortalia.example/")
            val activity = Robolectric.buildActivity(
                CapacitorMainActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(Uri.parse(url)),
            ).setup().get()
            val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            println("CapacitorMainActivity started, loaded ${shadowOf(webView).lastLoadedUrl}")
            // Runs inside the use block, so the server is still open to answer the sync.
            println("Reminder sync: ${SyncReminderScheduler.syncOnce(app)}")
        }
    }
}
