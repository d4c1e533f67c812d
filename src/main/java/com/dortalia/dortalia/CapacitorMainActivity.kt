/*
 * The launcher activity. It hosts the app's WebView and loads the URL carried by a launch intent,
 * on create and on every new intent, unless LaunchUrlReplayGuard finds that the intent is a replay
 * of the previous launch after a package update.
 */
package com.dortalia.dortalia

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.dortalia.dortalia.app.LaunchUrlReplayGuard

class CapacitorMainActivity : AppCompatActivity() {
  private lateinit var webView: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    webView = WebView(this).apply { settings.javaScriptEnabled = true }
    setContentView(webView)
    dispatchLaunch()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    dispatchLaunch()
  }

  private fun dispatchLaunch() {
    if (LaunchUrlReplayGuard.shouldDispatchFreshLaunch(this)) {
      intent?.data?.let { webView.loadUrl(it.toString()) }
    }
  }
}
