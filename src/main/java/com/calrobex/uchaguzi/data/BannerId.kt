/*
 * Wraps one Long id for kotlinx serialization; a missing id decodes as 0.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class BannerId(
    val id: Long = 0,
)
