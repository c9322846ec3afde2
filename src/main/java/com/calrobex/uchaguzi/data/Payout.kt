package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Payout(
    val amount: String = "0",
    val status: String = "",
    val receipt: String = "",
    @SerialName("result_desc") val resultDesc: String = "",
    val phone: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("completed_at") val completedAt: String? = null
)
