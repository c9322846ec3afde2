package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Donation(
    val uuid:           String  = "",
    @SerialName("donor_name")     val donorName:        String  = "",
    @SerialName("donor_phone")    val donorPhone:       String  = "",
    @SerialName("donor_message")  val donorMessage:     String  = "",
    val anonymous:      Boolean = false,
    val amount:         String  = "0",
    val net:            String  = "0",
    val status:         String  = "",
    @SerialName("mpesa_receipt")  val mpesaReceipt:     String  = "",
    @SerialName("created_at")     val createdAt:        String  = "",
    @SerialName("paid_at")        val paidAt:           String? = null,
)
