package com.calrobex.uchaguzi

import com.calrobex.uchaguzi.data.SendOtpRequest

/** Requests a one-time code for [phone]; [onDone] receives whether the request succeeded. */
suspend fun AppViewModel.sendOtp(phone: String, onDone: (Boolean) -> Unit) {
    // Any thrown error counts as failure. Surrounding spaces are trimmed from the phone first.
    val ok = runCatching { api.sendOtp(SendOtpRequest(phone = phone.trim())) }.isSuccess
    onDone(ok)
}
