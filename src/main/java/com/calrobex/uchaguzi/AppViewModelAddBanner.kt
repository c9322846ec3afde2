package com.calrobex.uchaguzi

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Uploads a banner image and appends the new banner to the state; failures become a user message. */
suspend fun AppViewModel.addBanner(dataUrl: String) {
    try {
        val r = api.addBanner(JsonObject(mapOf("image_url" to JsonPrimitive(dataUrl))))
        // The banner is appended only after the upload succeeds, pairing the server id with the
        // local data URL.
        _state.update { it.copy(banners = it.banners + BannerItem(r.id, dataUrl)) }
    } catch (e: Exception) {
        _state.update { it.copy(error = e.userMessage()) }
    }
}
