/*
 * Serializable login credentials; role may be left out, and it then defaults to null.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val role: String? = null
)
