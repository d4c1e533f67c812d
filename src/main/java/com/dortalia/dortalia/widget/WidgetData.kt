/*
 * Reads the "widget_data" JSON that the app writes to its key-value store:
 * {"projects":[{"id","title"}], "tasks":[{"id","title","projectId"}]}.
 */
package com.dortalia.dortalia.widget

import org.json.JSONObject

object WidgetData {
    data class Item(val id: String, val title: String, val projectId: String? = null)

    fun parseProjects(json: String): List<Item> = items(json, "projects")

    /** The tasks of the project, or every task when projectId is null. */
    fun parseTasks(json: String, projectId: String?): List<Item> =
        items(json, "tasks").filter { projectId == null || it.projectId == projectId }

    private fun items(json: String, key: String): List<Item> {
        val array = JSONObject(json).optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").ifEmpty { return@mapNotNull null }
            Item(id, o.optString("title"), if (o.isNull("projectId")) null else o.optString("projectId"))
        }
    }
}
