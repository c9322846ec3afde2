/*
 * Declares the register-draft Preferences DataStore on Context and the serializer that converts
 * the draft map to and from JSON.
 */
package com.calrobex.uchaguzi.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

// Shared DataStore declaration for the register draft, read by RegisterDraftStore.
internal val Context.registerDraftStore: DataStore<Preferences> by preferencesDataStore(name = "register_draft")

/**
 * Maps string keys to string values; RegisterDraftStore uses it to save the whole draft as one
 * JSON preferences string.
 */
internal val DRAFT_SER: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())
