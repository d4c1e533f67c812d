/*
 * Tests the capture paths: QuickAddActivity writing to CaptureInbox, the widget configure dialog
 * storing a project and redrawing the widget, a shared text uploaded through WorkManager and
 * acknowledged, and the Outcome of ShareUploader.attempt as the server and capture key change.
 * Each entry's state is read straight from the inbox preferences.
 */
package com.dortalia.dortalia

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dortalia.dortalia.service.BackgroundSyncCredentialStore
import com.dortalia.dortalia.service.BackgroundSyncCredentials
import com.dortalia.dortalia.share.CaptureKeyStore
import com.dortalia.dortalia.share.ShareReceiveActivity
import com.dortalia.dortalia.share.ShareUploader
import com.dortalia.dortalia.share.ShareUploader.Outcome
import com.dortalia.dortalia.widget.CaptureInbox
import com.dortalia.dortalia.widget.QuickAddActivity
import com.dortalia.dortalia.widget.TaskListWidgetConfigureActivity
import com.dortalia.dortalia.widget.TaskListWidgetProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ShareWidgetTest {
    /**
     * The inbox file maps each entry id to its JSON text, so every value is parsed back into an
     * object.
     */
    private fun inbox(): Map<String, JSONObject> =
        app.getSharedPreferences(CaptureInbox.PREFS_NAME, 0).all.mapValues { JSONObject(it.value as String) }

    /**
     * Opens quick add for project p1 so the saved entry carries that project id.
     */
    private fun quickAdd(text: String): Activity {
        val activity = Robolectric.buildActivity(
            QuickAddActivity::class.java,
            Intent().putExtra(QuickAddActivity.EXTRA_PROJECT_ID, "p1"),
        ).setup().get()
        activity.findViewById<EditText>(R.id.quick_add_input).setText(text)
        activity.findViewById<Button>(R.id.quick_add_save).performClick()
        return activity
    }

    @Test
    fun quickAddStoresTitleAndBlankStoresNothing() {
        // Whitespace-only input still finishes the activity but writes no entry.
        assertTrue(quickAdd("   ").isFinishing)
        assertEquals(0, inbox().size)

        assertTrue(quickAdd("Buy milk").isFinishing)
        val entry = inbox().values.single()
        // Quick add records "widget" as the source and the project from the extra.
        assertEquals(listOf("Buy milk", "widget", "p1"), listOf("title", "source", "projectId").map { entry.getString(it) })
        assertEquals("Task saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun configurePicksProjectAndWidgetShowsIt() {
        setKeyVal(
            "widget_data",
            """{"projects":[{"id":"p1","title":"Home"},{"id":"p2","title":"Work"}],
               "tasks":[{"id":"t1","title":"Report","projectId":"p2"},{"id":"t2","title":"Dishes","projectId":"p1"}]}""",
        )
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(TaskListWidgetProvider::class.java, R.layout.widget_task_list)
        // The provider info ties the new id to TaskListWidgetProvider, so the provider's lookups
        // can find this widget.
        widgets.putWidgetInfo(widgetId, AppWidgetProviderInfo().apply { provider = ComponentName(app, TaskListWidgetProvider::class.java) })
        val activity = Robolectric.buildActivity(
            TaskListWidgetConfigureActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
        ).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Three rows for two projects, so position 2 is the second project, p2.
        assertEquals(3, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(2)

        assertEquals("p2", TaskListWidgetProvider.selectedProjectId(app, widgetId))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val view = widgets.getViewFor(widgetId)
        assertEquals("Work", view.findViewById<TextView>(R.id.widget_header).text.toString())
        // The header uses p2's title, and only p2's task is listed.
        assertEquals("• Report", view.findViewById<TextView>(R.id.widget_tasks).text.toString())
        // The click fires the PendingIntent built in refresh, which must carry the widget's
        // project.
        view.findViewById<Button>(R.id.widget_add).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("p2", opened.getStringExtra(QuickAddActivity.EXTRA_PROJECT_ID))
    }

    @Test
    fun sharedTextIsUploadedSealedAndAcknowledged() {
        // Set up before the share activity enqueues its upload, so the job is held by the test
        // driver until runUniqueWork.
        initWorkManager()
        StubServer("tok").use { server ->
            BackgroundSyncCredentialStore.save(app, BackgroundSyncCredentials(server.baseUrl, "tok"))
            CaptureKeyStore.save(app, server.publicKeySpki)
            Robolectric.buildActivity(
                ShareReceiveActivity::class.java,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Read this article"),
            ).setup()
            val id = inbox().keys.single()
            // The upload is a unique job named after the entry id. With the synchronous executor
            // it has finished when this returns.
            runUniqueWork("share-upload-$id")

            assertEquals("Read this article", server.items.getValue(id).getString("title"))
            assertEquals(CaptureInbox.STATE_ACKNOWLEDGED, inbox().getValue(id).getString("state"))
        }
    }

    @Test
    fun uploadOutcomesFollowTheServerAndTheKey() {
        StubServer("tok").use { server ->
            val inbox = CaptureInbox.forContext(app)
            BackgroundSyncCredentialStore.save(app, BackgroundSyncCredentials(server.baseUrl, "tok"))
            val noKey = inbox.add("No key", "share", null)
            // No capture key is saved yet, so the entry is handed back as released instead of
            // uploaded.
            assertEquals(Outcome.RELEASED, ShareUploader.attempt(app, noKey))
            assertEquals(CaptureInbox.STATE_RELEASED, inbox().getValue(noKey).getString("state"))

            CaptureKeyStore.save(app, server.publicKeySpki)
            val id = inbox.add("Later", "share", null)
            server.unavailable = true
            // While the server is down the attempt ends as RETRY. The entry stays pending with its
            // claim time reset to 0, so the next beginUpload is not Busy.
            assertEquals(Outcome.RETRY, ShareUploader.attempt(app, id))
            assertEquals(CaptureInbox.STATE_PENDING, inbox().getValue(id).getString("state"))

            server.unavailable = false
            // The saved key now belongs to another server, which this server cannot use, so the
            // entry is released.
            StubServer("tok").use { other -> CaptureKeyStore.save(app, other.publicKeySpki) }
            assertEquals(Outcome.RELEASED, ShareUploader.attempt(app, id))
            // The entry is no longer pending, so beginUpload returns Done.
            assertEquals(Outcome.DONE, ShareUploader.attempt(app, id))
        }
    }
}
