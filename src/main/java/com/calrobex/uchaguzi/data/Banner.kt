/*
 * Serializable banner record holding only an id, zero when absent.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class Banner(val id: Long = 0)
