/*
 * Shared helpers for the Robolectric tests: the application, shadows of the alarm and notification
 * services, direct writes to the app's key-value store, WorkManager test setup with a runner for
 * unique jobs, and encoders for sync file bodies. initWorkManager must run before the code under
 * test enqueues work that runUniqueWork later drives.
 */
package com.dortalia.dortalia

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dortalia.dortalia.crypto.OpPayloadDecryptor
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

fun alarmShadow() = shadowOf(app.getSystemService(AlarmManager::class.java))

fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun setKeyVal(key: String, value: String) {
    // commit writes synchronously, so the value is in the store before the code under test reads
    // it.
    app.getSharedPreferences(App.KeyValStore.PREFS_NAME, 0).edit().putString(key, value).commit()
}

fun initWorkManager() {
    // The SynchronousExecutor runs each worker on the calling thread, so driven work has finished
    // when the driver call returns.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Runs the unique job now, as WorkManager would once its delay and constraints are met. */
fun runUniqueWork(name: String) {
    // single() fails the test if the name has no job or more than one.
    val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    driver.setAllConstraintsMet(info.id)
    // Periodic work waits on its period delay and one-time work on its initial delay, so each kind
    // needs its own release.
    if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id) else driver.setInitialDelayMet(info.id)
}

/** Sync file bodies in the formats the reader takes. */
object SyncFiles {
    fun compressed(json: String): String = Base64.getEncoder().encodeToString(
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json.toByteArray()) } }.toByteArray(),
    )

    fun encrypted(text: String, password: String): String {
        // Output is Base64 of salt (16 bytes), then IV (12 bytes), then ciphertext with its
        // 128-bit GCM tag. OpPayloadDecryptor reads this layout in SyncTest.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, OpPayloadDecryptor.deriveKey(password, salt), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(salt + iv + cipher.doFinal(text.toByteArray()))
    }
}
