/*
 * Serializable county with code, name and constituencies; missing keys decode to empty defaults.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class GeoCounty(
    val code: String = "",
    val name: String = "",
    val constituencies: List<GeoConstituency> = emptyList(),
)
