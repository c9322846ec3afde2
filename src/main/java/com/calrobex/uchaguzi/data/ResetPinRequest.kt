/*
 * Serializable PIN-reset body; no field has a default, so all three must be supplied.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class ResetPinRequest(
    val phone: String,
    val code: String,
    val pin: String
)
