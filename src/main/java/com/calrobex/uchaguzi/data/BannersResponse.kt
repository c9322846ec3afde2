/*
 * Decodes a list of Banner objects; an absent banners field yields an empty list.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.Serializable

@Serializable
data class BannersResponse(
    val banners: List<Banner> = emptyList(),
)
