package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an absent JSON key decodes as empty instead of failing.
 */
@Serializable
data class GeoConstituency(
    val code: String = "",
    val name: String = "",
    val wards: List<GeoWard> = emptyList(),
)
