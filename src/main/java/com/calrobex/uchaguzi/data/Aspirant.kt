/*
 * Describes one aspirant record that kotlinx.serialization converts to and from JSON, with
 * @SerialName mapping the snake_case JSON keys onto camelCase properties.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key still decodes: a missing key gives 0,
 * false or an empty string. The one exception is referralEarned, which falls back to "0".
 * targetAmount and referralEarned are held as strings, not numbers.
 */
@Serializable
data class Aspirant(
    val id: Long = 0,
    @SerialName("full_name") val fullName: String = "",
    @SerialName("preferred_name") val preferredName: String = "",
    @SerialName("position_sought") val positionSought: String = "",
    val slug: String = "",
    @SerialName("account_ref") val accountRef: String = "",
    val status: String = "",
    val party: String = "",
    val county: String = "",
    val constituency: String = "",
    val ward: String = "",
    val bio: String = "",
    @SerialName("photo_url") val photoUrl: String = "",
    val phone: String = "",
    @SerialName("phone_verified") val phoneVerified: Boolean = false,
    @SerialName("target_amount") val targetAmount: String = "",
    @SerialName("share_url") val shareUrl: String = "",
    @SerialName("id_number") val idNumber: String = "",
    @SerialName("selfie_url") val selfieUrl: String = "",
    @SerialName("id_front_url") val idFrontUrl: String = "",
    @SerialName("id_back_url") val idBackUrl: String = "",
    @SerialName("referral_code") val referralCode: String = "",
    @SerialName("referred_count") val referredCount: Int = 0,
    @SerialName("referral_earned") val referralEarned: String = "0",
    @SerialName("review_note") val reviewNote: String = "",
)
