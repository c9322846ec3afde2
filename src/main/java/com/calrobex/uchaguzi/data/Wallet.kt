/*
 * Holds a wallet summary decoded from JSON: money amounts arrive as strings, tallies as integers,
 * with snake_case keys mapped by SerialName.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing a key still decodes, with amounts reading "0"
 * and counts 0.
 */
@Serializable
data class Wallet(
    val raised: String = "0",
    @SerialName("service_charge") val serviceCharge: String = "0",
    @SerialName("net_credited")   val netCredited: String = "0",
    @SerialName("in_flight")      val inFlight: String = "0",
    val withdrawable: String = "0",
    @SerialName("donation_count") val donationCount: Int = 0,
    @SerialName("donor_count")    val donorCount: Int = 0,
)
