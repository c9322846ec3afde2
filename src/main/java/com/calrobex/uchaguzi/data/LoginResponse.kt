/*
 * Holds a decoded login reply, mapping snake_case JSON keys onto Kotlin property names.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to null, false or an empty list.
 */
@Serializable
data class LoginResponse(@SerialName("access_token") val accessToken: String? = null, @SerialName("refresh_token") val refreshToken: String? = null, val role: String? = null,
    @SerialName("choose_role") val chooseRole: Boolean = false, val roles: List<String> = emptyList(),
    @SerialName("must_set_pin") val mustSetPin: Boolean = false)
