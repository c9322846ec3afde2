package com.calrobex.uchaguzi

/** A banner with its server id and, if known, its image data URL. */
data class BannerItem(val id: Long, val dataUrl: String? = null)
