/*
 * Serializable pass/fail result of one labelled check, with an optional reason.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class KycCheck(
    val label: String = "",
    val ok: Boolean = false,
    val reason: String? = null,
)
