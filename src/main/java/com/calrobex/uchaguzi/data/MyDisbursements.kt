/*
 * Paid and pending amounts as strings, plus payouts; absent keys decode to defaults.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class MyDisbursements(
    val paid: String = "0",
    val pending: String = "0",
    val payouts: List<Payout> = emptyList(),
)
