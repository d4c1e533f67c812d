/*
 * Launches CapacitorMainActivity with VIEW intents and reads the URL its WebView last loaded. It
 * checks that once the package's last update time moves past an earlier launch, the same URL is
 * not loaded again, while a new URL still is.
 */
package com.dortalia.dortalia

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private fun launch(url: String): String? {
        val activity = Robolectric.buildActivity(
            CapacitorMainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        ).setup().get()
        // The WebView is expected as the first child of the content view.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun launchReplayedAfterPackageUpdateIsNotDispatchedAgain() {
        assertEquals("https://dortalia.example/task/1", launch("https://dortalia.example/task/1"))
        // The update time is set a minute ahead of now, so the first launch counts as older than
        // the latest update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime =
            System.currentTimeMillis() + 60_000

        assertNull(launch("https://dortalia.example/task/1"))
        assertEquals("https://dortalia.example/task/2", launch("https://dortalia.example/task/2"))
    }
}
