/*
 * Maps an exception to user-facing text, preferring the server's JSON detail message for HTTP
 * errors.
 */
package com.calrobex.uchaguzi

import retrofit2.HttpException

/** Best-effort, human-readable message from a failed API call. */
internal fun Throwable.userMessage(): String = when (this) {
    is HttpException -> {
        // Unreadable bodies become empty, so the status-code fallback applies.
        val body = try { response()?.errorBody()?.string().orEmpty() } catch (e: Exception) { "" }
        Regex("\"detail\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            ?: "Something went wrong (${code()})."
    }
    else -> "Cannot reach the server. Check your connection."
}
