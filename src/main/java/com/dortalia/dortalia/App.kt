/*
 * The Application. It holds the key-value store that the web layer writes (for example the
 * "widget_data" JSON read by the widget screens) and hands WorkManager its configuration, so
 * the reminder-sync and share-upload jobs can be scheduled without a merged startup provider.
 */
package com.dortalia.dortalia

import android.app.Application
import android.content.Context
import androidx.work.Configuration

class App : Application(), Configuration.Provider {
  val keyValStore: KeyValStore by lazy { KeyValStore(this) }

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  /** String values stored by key; a missing key reads as the given default. */
  class KeyValStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun get(key: String, default: String): String = prefs.getString(key, null) ?: default

    companion object {
      const val PREFS_NAME = "DortaliaKeyValStore"
    }
  }
}
