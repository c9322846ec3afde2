package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

/**
 * A body without "donations" decodes to an empty list, not an error.
 */
@Serializable
data class DonationsResponse(
    val donations: List<Donation> = emptyList(),
)
