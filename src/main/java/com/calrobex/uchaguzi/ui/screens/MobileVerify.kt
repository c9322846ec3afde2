package com.calrobex.uchaguzi.ui.screens

/**
 * Private top-level, so only code in this file can see it.
 */
private enum class MobileVerify { IDLE, SENDING, WAITING, VERIFIED }
