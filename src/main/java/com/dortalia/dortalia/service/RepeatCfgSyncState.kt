/*
 * Holds repeat templates and archived project ids as an immutable value. Callers must keep the
 * state each mutator returns, because the receiver is never changed. deleteProject and deleteTags
 * also add the ids of the templates they drop to a mutable set owned by the caller, so the caller
 * can act on those removals once the new state is built.
 */
package com.dortalia.dortalia.service

/**
 * The repeat templates and archived project ids, kept as an immutable value.
 * Every change returns a new state.
 */
data class RepeatCfgSyncState(
    val cfgs: List<RepeatCfg> = emptyList(),
    val archivedProjectIds: Set<String> = emptySet(),
) {
    /**
     * Returns the first template with a matching id, or null when there is none.
     */
    fun byId(id: String): RepeatCfg? = cfgs.firstOrNull { it.id == id }

    /** Insert or replace a template (keyed by [RepeatCfg.id]). */
    fun upsert(cfg: RepeatCfg): RepeatCfgSyncState {
        // Example: with cfgs [a, b] and an updated b, i is 1, so b is replaced in place and list
        // order is kept. A template with a new id is appended at the end.
        val i = cfgs.indexOfFirst { it.id == cfg.id }
        return if (i < 0) copy(cfgs = cfgs + cfg)
        else copy(cfgs = cfgs.toMutableList().also { it[i] = cfg })
    }

    /**
     * Delete every template whose [RepeatCfg.projectId] equals [id]; the
     * removed ids are added to [removed]. Also drops [id] from the archived set.
     */
    fun deleteProject(id: String, removed: MutableSet<String>): RepeatCfgSyncState {
        val deleted = cfgs.filter { it.projectId == id }
        deleted.forEach { removed.add(it.id) }
        // Subtracting the set removes every element equal to a deleted template. Templates with a
        // null projectId never match, because id is never null.
        return copy(
            cfgs = cfgs - deleted.toSet(),
            archivedProjectIds = archivedProjectIds - id,
        )
    }

    /** Remove [tagIds] from every template's tagIds; delete a template when it
     *  has no tagIds left and [RepeatCfg.projectId] is null (orphan). */
    fun deleteTags(tagIds: Set<String>, removed: MutableSet<String>): RepeatCfgSyncState {
        val next = cfgs.mapNotNull { c ->
            if (c.tagIds.none { it in tagIds }) {
                // A template that carries none of the tags is kept as the same instance.
                c
            } else {
                val newTagIds = c.tagIds.filterNot { it in tagIds }
                // Example: a template with tagIds [t1] and projectId null is dropped when {t1} is
                // deleted. With projectId p1 it stays, with empty tagIds.
                if (newTagIds.isEmpty() && c.projectId == null) {
                    removed.add(c.id)
                    null
                } else {
                    c.copy(tagIds = newTagIds)
                }
            }
        }
        return copy(cfgs = next)
    }

    /** Remove the repeat template with [id]. */
    fun remove(id: String): RepeatCfgSyncState =
        copy(cfgs = cfgs.filterNot { it.id == id })

    /** Track an archived project. No-op for empty ids. */
    fun archive(id: String): RepeatCfgSyncState =
        if (id.isEmpty()) this else copy(archivedProjectIds = archivedProjectIds + id)

    /** Stop tracking a project as archived. */
    fun unarchive(id: String): RepeatCfgSyncState =
        copy(archivedProjectIds = archivedProjectIds - id)

    companion object {
        // Equal to a state built with no arguments. It can be shared because it is never mutated.
        val EMPTY = RepeatCfgSyncState()
    }
}
