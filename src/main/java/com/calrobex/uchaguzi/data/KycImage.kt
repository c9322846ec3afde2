/*
 * Serializable image verdict: a stored overall ok flag plus per-check KycCheck results.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class KycImage(
    val ok: Boolean = false,
    val checks: List<KycCheck> = emptyList(),
)
