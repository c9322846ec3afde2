/*
 * Serializable request body holding only a phone number, which has no default value.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class SendOtpRequest(val phone: String)
