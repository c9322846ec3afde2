package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Referral(
    @SerialName("full_name") val fullName: String = "",
    val status: String = "",
    val earned: String = "0",
    @SerialName("created_at") val createdAt: String = ""
)
