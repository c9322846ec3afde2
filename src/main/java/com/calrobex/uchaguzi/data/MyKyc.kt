/*
 * Serializable KYC state whose fields all have defaults, so a body missing any key still decodes.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class MyKyc(
    val available: Boolean = false,
    val reason: String? = null,
    val ok: Boolean = false,
    val images: KycImages? = null,
    val reasons: List<String> = emptyList(),
)
