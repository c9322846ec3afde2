/*
 * Holds a decoded account profile, whose missing keys default to zero, empty text or a null
 * aspirant.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Me(@SerialName("credential_id") val credentialId: Long = 0L, val email: String = "",
    val role: String = "", val aspirant: Aspirant? = null)
