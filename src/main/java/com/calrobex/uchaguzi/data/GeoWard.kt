/*
 * Serializable ward holding only a code and name, both defaulting to empty.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class GeoWard(
    val code: String = "",
    val name: String = "",
)
