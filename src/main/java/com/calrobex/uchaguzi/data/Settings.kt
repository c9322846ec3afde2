/*
 * Holds percentage rates and a platform name read from JSON, where snake_case keys are mapped to
 * the Kotlin property names.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a payload missing any key still decodes and takes that default.
 */
@Serializable
data class Settings(
    @SerialName("commission_percent") val commissionPercent: Double = 0.0,
    @SerialName("aspirant_percent")   val aspirantPercent: Double = 0.0,
    @SerialName("referral_percent")   val referralPercent: Double = 0.0,
    @SerialName("platform_name")      val platformName: String = "M-Plus",
)
