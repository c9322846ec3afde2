package com.calrobex.uchaguzi.ui.screens

/**
 * Two seats are equal only when both label and depth match.
 */
private data class Seat(val label: String, val depth: Int)
