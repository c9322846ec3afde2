package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

/**
 * A body without "parties" decodes to an empty list, not an error.
 */
@Serializable
data class PartiesResponse(
    val parties: List<Party> = emptyList(),
)

/**
 * A political party the aspirant can register under; absent keys decode as empty strings.
 */
@Serializable
data class Party(
    val code: String = "",
    val name: String = "",
)
