package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class SetPinRequest(val pin: String)
