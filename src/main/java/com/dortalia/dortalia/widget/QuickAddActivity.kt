/*
 * Collects one task title and stores it through CaptureInbox, tagged with source "widget" and any
 * project id passed in the launching intent. The keyboard Done action and the Save button both
 * call save(), while Cancel just closes. A successful save refreshes every task list widget, shows
 * a toast and closes; a failed save shows a failure toast and stays open.
 */
package com.dortalia.dortalia.widget

import android.os.Bundle
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dortalia.dortalia.R

class QuickAddActivity : AppCompatActivity() {
  private lateinit var input: EditText

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_quick_add)

    input = findViewById(R.id.quick_add_input)
    // Returning true only for Done consumes that action; any other editor action is left to
    // default handling.
    input.setOnEditorActionListener { _, actionId, _ ->
      val shouldSave = actionId == EditorInfo.IME_ACTION_DONE
      if (shouldSave) save()
      shouldSave
    }

    findViewById<Button>(R.id.quick_add_save).setOnClickListener { save() }
    findViewById<Button>(R.id.quick_add_cancel).setOnClickListener { finish() }
  }

  private fun save() {
    // Once finish() has run, a second trigger such as Done followed by Save stores nothing more.
    if (isFinishing) return
    val title = input.text.toString()
    // A blank or whitespace-only title closes the screen with nothing stored.
    if (title.isBlank()) {
      finish()
      return
    }

    try {
      val id =
        CaptureInbox.forContext(this).add(
          title = title,
          source = "widget",
          projectId = intent.getStringExtra(EXTRA_PROJECT_ID),
        )
      Log.d(TAG, "Saved quick add $id")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to save quick add", e)
      toast(R.string.quick_add_failed)
      // Returning here keeps the screen and the typed text so the user can retry.
      return
    }

    // The task is already stored, so a refresh error is only logged and success is still reported.
    try {
      TaskListWidgetProvider.refreshAll(this)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to refresh widget after quick add", e)
    }
    toast(R.string.quick_add_saved)
    finish()
  }

  private fun toast(message: Int) {
    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
  }

  companion object {
    const val EXTRA_PROJECT_ID = "QUICK_ADD_PROJECT_ID"
    private const val TAG = "SP_QUICK_ADD"
  }
}
