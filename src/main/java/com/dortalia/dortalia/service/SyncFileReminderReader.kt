/*
 * Reads a synced file body and extracts the reminders to schedule, the ids of date-only tasks, the
 * archived project ids and the repeat configs. `read` checks the prefix flags, then decrypts if
 * needed and base64-decodes and gunzips if needed. It streams the JSON through `parseFile`,
 * `parseState` and `readEntities` into a `StateFields` accumulator, then filters its tasks. Every
 * failure returns `SyncFileReadResult.Unreadable` with a short reason tag instead of throwing.
 */
package com.dortalia.dortalia.service

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.dortalia.dortalia.crypto.OpPayloadDecryptor
import java.io.ByteArrayInputStream
import java.io.Reader
import java.io.StringReader
import java.util.zip.GZIPInputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extracts reminder-relevant data from a synced file body without building the whole document.
 * This reader is a pull-based parser: it enters only the `state.task` / `state.taskRepeatCfg` /
 * `state.project` collections it cares about and skips everything else.
 */
object SyncFileReminderReader {
    /**
     * Files with this top-level `version` are rejected after parsing.
     */
    private const val SPLIT_FORMAT_VERSION = 3

    /**
     * Matches only at the start of the body: an optional `C` marks a compressed body and an
     * optional `E` an encrypted one, followed by a version number and `__`; for example `pf_CE2__`
     * sets both flags.
     */
    private val PREFIX_REGEX = Regex("""^pf_(C)?(E)?(\d+(?:\.\d+)?)__""")
    /**
     * Characters outside the base64 alphabet, such as line breaks, are stripped before decoding.
     */
    private val NON_BASE64 = Regex("[^A-Za-z0-9+/=]")

    /**
     * parseTask only builds this with a non-empty id, and each timestamp is either positive or
     * null.
     */
    internal class TaskFields(
        val id: String,
        val title: String,
        val remindAt: Long?,
        val deadlineRemindAt: Long?,
        val isDone: Boolean,
        val projectId: String?,
        val hasDueDay: Boolean,
    )

    /**
     * This is a mutable accumulator filled during parsing; `tasks` stays null unless a `task`
     * collection with an `entities` object was seen, which keeps that case apart from an empty
     * task list.
     */
    internal class StateFields(
        var version: Int? = null,
        var tasks: List<TaskFields>? = null,
        val archivedProjectIds: MutableSet<String> = linkedSetOf(),
        var repeatCfgs: List<RepeatCfg>? = null,
    )

    fun read(
        body: String,
        decryptor: OpPayloadDecryptor?,
        isEncryptionExpected: Boolean,
    ): SyncFileReadResult {
        val match = PREFIX_REGEX.find(body) ?: return SyncFileReadResult.Unreadable("prefix")
        val isCompressed = match.groupValues[1].isNotEmpty()
        val isEncrypted = match.groupValues[2].isNotEmpty()

        // This is checked before decryption, so a file without the `E` flag is refused whenever
        // encryption is expected, even if a decryptor is supplied.
        if (isEncryptionExpected && !isEncrypted) {
            return SyncFileReadResult.Unreadable("plaintext")
        }

        // Because the regex is anchored at the start, the match length is exactly the prefix to
        // strip.
        val jsonText = body.substring(match.value.length)
        val dataText = if (isEncrypted) {
            (decryptor ?: return SyncFileReadResult.Unreadable("no-password"))
                .decrypt(jsonText)
                ?: return SyncFileReadResult.Unreadable("decrypt")
        } else {
            jsonText
        }

        // Any exception from base64 decoding, gunzipping or JSON parsing becomes `Unreadable`
        // tagged with the exception's class name; `use` closes the reader on both paths.
        val fields = try {
            openReader(dataText, isCompressed).use { parseFile(JsonReader(it)) }
        } catch (e: Exception) {
            return SyncFileReadResult.Unreadable(
                "parse:" + e.javaClass.simpleName,
            )
        }

        // Split-format files are not handled by this reader.
        if (fields.version == SPLIT_FORMAT_VERSION) {
            return SyncFileReadResult.Unreadable("split-format")
        }

        // An empty task list is not an error: it yields empty reminders and an empty date-only
        // set.
        val tasks = fields.tasks ?: return SyncFileReadResult.Unreadable("no-task-state")
        // Only open tasks outside archived projects are considered for both the reminder list and the date-only set.
        val candidateTasks = tasks.filter { !it.isDone && it.projectId !in fields.archivedProjectIds }

        val reminders = toReminders(candidateTasks)
        // Tasks with a due day but no reminder of their own.
        val dateOnlyTaskIds = candidateTasks
            .filter { it.hasDueDay && it.remindAt == null }
            .mapTo(HashSet()) { it.id }
        return SyncFileReadResult.Reminders(
            reminders = reminders,
            dueDayTaskIds = dateOnlyTaskIds,
            archivedProjectIds = fields.archivedProjectIds.toSet(),
            repeatCfgs = fields.repeatCfgs,
        )
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun openReader(data: String, isCompressed: Boolean): Reader {
        if (!isCompressed) return StringReader(data)
        // Padding repair example: a cleaned length of 10 has remainder 2, so `==` is added to make
        // 12; a length of 9 has remainder 1, so the last character is dropped to leave 8.
        val cleaned = NON_BASE64.replace(data, "")
        val padded = when (cleaned.length % 4) {
            0 -> cleaned
            1 -> cleaned.dropLast(1)
            else -> cleaned + "=".repeat(4 - (cleaned.length % 4))
        }
        val bytes = Base64.Default.decode(padded)
        // The decoded bytes are a gzip stream whose content is read as UTF-8 text.
        return ByteArrayInputStream(bytes).let(::GZIPInputStream).reader(Charsets.UTF_8)
    }

    private fun toReminders(tasks: List<TaskFields>): List<ReminderToSchedule> {
        val out = mutableListOf<ReminderToSchedule>()
        for (task in tasks) {
            val title = task.title.ifEmpty { "Task reminder" }
            // A task yields zero, one or two reminders, and the regular one comes before the
            // deadline one.
            task.remindAt?.let {
                out.add(ReminderToSchedule(task.id, title, it, isDeadline = false))
            }
            task.deadlineRemindAt?.let {
                out.add(ReminderToSchedule(task.id, title, it, isDeadline = true))
            }
        }
        return out
    }

    private fun parseFile(
        reader: JsonReader,
    ): StateFields {
        val fields = StateFields()
        // A top-level value that is not an object throws here, and `read` turns that into a
        // `parse:` result.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "state" -> parseState(reader, fields)
                "version" -> fields.version = readIntOrNull(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return fields
    }

    private fun parseState(reader: JsonReader, out: StateFields) {
        // A non-object `state` is skipped, so `tasks` stays null and `read` reports
        // `no-task-state`.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return
        }
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "project" -> out.archivedProjectIds.addAll(
                    readEntities(reader, ::parseArchivedProjectId)?.filterNotNull().orEmpty(),
                )
                "task" -> out.tasks = readEntities(reader, ::parseTask)?.filterNotNull()
                "taskRepeatCfg" -> out.repeatCfgs =
                    readEntities(reader, ::parseRepeatCfg)?.filterNotNull().orEmpty()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    private fun <T> readEntities(
        reader: JsonReader,
        parseEntity: (JsonReader) -> T,
    ): List<T>? {
        // This returns null when the collection is not an object or has no object-valued
        // `entities`; an empty `entities` object gives an empty list, and if `entities` appears
        // twice the last one wins.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        var collected: MutableList<T>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.nextName() == "entities" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                val list = mutableListOf<T>()
                collected = list
                reader.beginObject()
                while (reader.hasNext()) {
                    // Entity keys are ignored, and ids come from each entity's own fields.
                    reader.nextName()
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        list.add(parseEntity(reader))
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
        return collected
    }

    /**
     * A task whose id is missing, empty or not a string comes back as null and is dropped by
     * `filterNotNull` in parseState.
     */
    private fun parseTask(reader: JsonReader): TaskFields? {
        var id = ""
        var title = ""
        var remindAt: Long? = null
        var deadlineRemindAt: Long? = null
        var isDone = false
        var projectId: String? = null
        var hasDueDay = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> id = readStringOrNull(reader) ?: ""
                "title" -> title = readStringOrNull(reader) ?: ""
                "remindAt" -> remindAt = readTimestampOrNull(reader)
                "deadlineRemindAt" -> deadlineRemindAt = readTimestampOrNull(reader)
                "isDone" -> isDone = readBooleanOrFalse(reader)
                "projectId" -> projectId = readStringOrNull(reader)
                "dueDay" -> hasDueDay = !readStringOrNull(reader).isNullOrEmpty()
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        if (id.isEmpty()) return null
        return TaskFields(id, title, remindAt, deadlineRemindAt, isDone, projectId, hasDueDay)
    }

    /**
     * Only whitelisted keys are copied into a fresh JSONObject; nested objects and other
     * unsupported token types are skipped.
     */
    private fun parseRepeatCfg(reader: JsonReader): RepeatCfg? {
        val json = JSONObject()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (key !in repeatCfgKeys) {
                reader.skipValue()
                continue
            }
            when (reader.peek()) {
                JsonToken.STRING -> json.put(key, reader.nextString())
                JsonToken.BOOLEAN -> json.put(key, reader.nextBoolean())
                // Every number is stored as a Double, so `3` becomes `3.0`.
                JsonToken.NUMBER -> json.put(key, reader.nextDouble())
                JsonToken.NULL -> {
                    reader.nextNull()
                    json.put(key, JSONObject.NULL)
                }
                JsonToken.BEGIN_ARRAY -> json.put(key, JSONArray().also { arr ->
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Only string elements are kept, so `["a", 1]` becomes `["a"]`.
                        if (reader.peek() == JsonToken.STRING) arr.put(reader.nextString())
                        else reader.skipValue()
                    }
                    reader.endArray()
                })
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return RepeatCfg.fromJson(json, complete = true)
    }

    /** Returns the id only when the project is archived — `null` is excluded from the result set. */
    private fun parseArchivedProjectId(reader: JsonReader): String? {
        var id = ""
        var isArchived = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> id = readStringOrNull(reader) ?: ""
                "isArchived" -> isArchived = readBooleanOrFalse(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return if (isArchived && id.isNotEmpty()) id else null
    }

    /**
     * These helpers always consume the value, whatever its type, so the reader stays aligned on
     * the next name.
     */
    private fun readStringOrNull(reader: JsonReader): String? =
        if (reader.peek() == JsonToken.STRING) reader.nextString() else { reader.skipValue(); null }

    private fun readBooleanOrFalse(reader: JsonReader): Boolean =
        if (reader.peek() == JsonToken.BOOLEAN) reader.nextBoolean() else { reader.skipValue(); false }

    private fun readIntOrNull(reader: JsonReader): Int? =
        if (reader.peek() == JsonToken.NUMBER) reader.nextDouble().toInt() else { reader.skipValue(); null }

    private fun readTimestampOrNull(reader: JsonReader): Long? {
        if (reader.peek() != JsonToken.NUMBER) { reader.skipValue(); return null }
        // The value is truncated toward zero, and zero or negative values give null; a task with
        // `remindAt: 0` and a `dueDay` therefore gets no regular reminder and lands in the
        // date-only set.
        val value = reader.nextDouble().toLong()
        return if (value > 0) value else null
    }

    /**
     * These are the repeat-config fields that parseRepeatCfg copies; every other key is skipped.
     */
    private val repeatCfgKeys: Set<String> = setOf(
        "id", "title", "projectId", "tagIds",
        "lastTaskCreation", "lastTaskCreationDay",
        "startTime", "remindAt", "isPaused", "repeatCycle", "startDate", "repeatUntilDay",
        "repeatEvery", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday",
        "monthlyWeekOfMonth", "monthlyWeekday", "monthlyLastDay",
        "repeatFromCompletionDate", "waitForCompletion",
        "deletedInstanceDates",
    )
}
