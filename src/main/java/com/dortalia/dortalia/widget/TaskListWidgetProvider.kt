/*
 * The task list widget: a header with the selected project's title (or the default title), the
 * project's tasks from "widget_data", and a button that opens QuickAddActivity for that project.
 * The project chosen in TaskListWidgetConfigureActivity is stored per widget id.
 */
package com.dortalia.dortalia.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.dortalia.dortalia.App
import com.dortalia.dortalia.R

/**
 * Each widget id has its own stored project and its own PendingIntent request code, so several
 * widgets of this kind can show different projects side by side.
 */
class TaskListWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each id is redrawn from the current "widget_data" and its stored project.
        appWidgetIds.forEach { refresh(context, it) }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Putting a null string removes the "project_<id>" key, so a deleted widget leaves no
        // stored choice behind.
        appWidgetIds.forEach { setSelectedProjectId(context, it, null) }
    }

    companion object {
        private const val PREFS_NAME = "DortaliaTaskListWidget"

        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Null means no project was chosen: the header then shows the default title and parseTasks
         * returns every task.
         */
        fun selectedProjectId(context: Context, appWidgetId: Int): String? =
            prefs(context).getString("project_$appWidgetId", null)

        fun setSelectedProjectId(context: Context, appWidgetId: Int, projectId: String?) {
            prefs(context).edit().putString("project_$appWidgetId", projectId).apply()
        }

        /**
         * The "{}" default has no arrays, so both lists come out empty. Any parse error gives the
         * same empty lists instead of failing the update.
         */
        fun refresh(context: Context, appWidgetId: Int) {
            val projectId = selectedProjectId(context, appWidgetId)
            val data = (context.applicationContext as App).keyValStore.get("widget_data", "{}")
            val (projects, tasks) = try {
                WidgetData.parseProjects(data) to WidgetData.parseTasks(data, projectId)
            } catch (e: Exception) {
                emptyList<WidgetData.Item>() to emptyList()
            }
            // Falls back to the default title when no project is chosen or the chosen one is no
            // longer in the projects list.
            val header = projects.firstOrNull { it.id == projectId }?.title
                ?: context.getString(R.string.widget_header_title)
            val quickAdd = Intent(context, QuickAddActivity::class.java)
                .putExtra(QuickAddActivity.EXTRA_PROJECT_ID, projectId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val views = RemoteViews(context.packageName, R.layout.widget_task_list).apply {
                setTextViewText(R.id.widget_header, header)
                setTextViewText(R.id.widget_tasks, tasks.joinToString("\n") { "• " + it.title })
                // The widget id is the request code. Sharing one code with FLAG_UPDATE_CURRENT
                // would make every widget's add button carry the project extra of whichever widget
                // was refreshed last.
                setOnClickPendingIntent(
                    R.id.widget_add,
                    PendingIntent.getActivity(
                        context, appWidgetId, quickAdd,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            }
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        }

        /**
         * Looks up every placed id of this provider, for callers that only know the data changed.
         */
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            manager.getAppWidgetIds(ComponentName(context, TaskListWidgetProvider::class.java))
                .forEach { refresh(context, it) }
        }
    }
}
