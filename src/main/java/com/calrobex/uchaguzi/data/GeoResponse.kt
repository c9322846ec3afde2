/*
 * Top-level geography payload whose country defaults to Kenya and counties to an empty list.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class GeoResponse(
    val country: String = "Kenya",
    val counties: List<GeoCounty> = emptyList(),
)
