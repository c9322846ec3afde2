package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

/**
 * Encodes as an object whose only key is "phone", the number the reset code is sent to.
 */
@Serializable
data class ForgotPinRequest(val phone: String)
