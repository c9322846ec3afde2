/*
 * Holds a serializable registration reply; each field defaults to empty, so missing keys still
 * decode.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val status: String = "",
    val slug: String = "",
    @SerialName("account_ref") val accountRef: String = "",
    val message: String = ""
)
