package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

/**
 * The acknowledgement of a call that returns no data; a body without "ok" decodes as false.
 */
@Serializable
data class OkResponse(val ok: Boolean = false)
