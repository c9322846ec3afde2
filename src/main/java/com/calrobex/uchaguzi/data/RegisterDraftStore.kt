package com.calrobex.uchaguzi.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/** Persists the register draft as a map of field-name → string via kotlinx.serialization
 *  in Preferences DataStore.
 *
 *  Serialization: Map<String,String> is written to JSON inside a single preferences string key. */
class RegisterDraftStore(private val context: Context) {
    private val key = stringPreferencesKey("draft_json")

    suspend fun load(): Map<String, String>? {
        // Reads one current snapshot rather than observing changes; null when nothing was saved or
        // after clear().
        val raw = context.registerDraftStore.data.first()[key] ?: return null
        // Stored JSON that fails to decode also yields null, so callers treat it like no draft.
        return runCatching { Json.decodeFromString(DRAFT_SER, raw) }.getOrNull()
    }

    suspend fun save(draft: Map<String, String>) {
        val raw = Json.encodeToString(DRAFT_SER, draft)
        // Replaces the whole stored draft; fields missing from this map are dropped.
        context.registerDraftStore.edit { it[key] = raw }
    }

    suspend fun clear() {
        context.registerDraftStore.edit { it.remove(key) }
    }
}
