package com.calrobex.uchaguzi.ui.camera

/** What [CameraCapture] is taking: a selfie (front camera, face checks) or a document (back camera, card crop). */
enum class CaptureMode { SELFIE, DOCUMENT }
