/*
 * Serializable wrapper for a referrals list, which is empty when the field is missing.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralsResponse(
    val referrals: List<Referral> = emptyList(),
)
