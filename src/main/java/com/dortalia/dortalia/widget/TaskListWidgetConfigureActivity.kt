/*
 * Lets the user pick which project a task list widget shows, from a single-choice dialog built
 * from the JSON under the "widget_data" store key. Row 0 is a default entry, and each row after it
 * maps to the project at its index minus one. Picking a row saves that project id for this widget
 * id through TaskListWidgetProvider, redraws the widget and returns RESULT_OK. Closing the dialog
 * or exiting early leaves the RESULT_CANCELED set at the start.
 */
package com.dortalia.dortalia.widget

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dortalia.dortalia.App
import com.dortalia.dortalia.R

/**
 * Configuration Activity for Task List Widget.
 * Lets the user select a project to display in the widget.
 */
class TaskListWidgetConfigureActivity : AppCompatActivity() {
  private var dialog: AlertDialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This is set before any early exit, so every path that skips the later RESULT_OK reports
    // cancel to the host.
    setResult(RESULT_CANCELED)

    val appWidgetId =
      intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID,
      )
    val context = this
    val appWidgetManager = AppWidgetManager.getInstance(context)

    // This also ends when the id belongs to another provider's widget or has no widget info.
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ||
      appWidgetManager.getAppWidgetInfo(appWidgetId)?.provider != ComponentName(
        context,
        TaskListWidgetProvider::class.java,
      )
    ) {
      finish()
      return
    }

    val projects =
      try {
        WidgetData.parseProjects((applicationContext as App).keyValStore.get("widget_data", "{}"))
      } catch (e: Exception) {
        // Missing or corrupt store: offer only the default entry.
        emptyList()
      }
    val selectedId = TaskListWidgetProvider.selectedProjectId(context, appWidgetId)

    val labels =
      listOf(getString(R.string.widget_header_title)) + projects.map { it.title }
    // For example, if selectedId matches projects[2], row 3 is checked; if it matches nothing or
    // is null, row 0 is checked.
    val checked = projects.indexOfFirst { it.id == selectedId }.let { if (it < 0) 0 else it + 1 }

    dialog = AlertDialog.Builder(context)
      .setTitle(R.string.widget_configure_title)
      .setSingleChoiceItems(labels.toTypedArray(), checked) { _, which ->
        val project = projects.getOrNull(which - 1)
        TaskListWidgetProvider.setSelectedProjectId(context, appWidgetId, project?.id)
        TaskListWidgetProvider.refresh(context, appWidgetId)

        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
      }
      .setOnCancelListener { finish() }
      .show()
  }

  override fun onDestroy() {
    // This closes the dialog window if the activity is destroyed while the dialog is still
    // showing.
    dialog?.dismiss()
    dialog = null
    super.onDestroy()
  }
}
