/*
 * Wraps every OkHttp call so non-public requests carry the stored access token; on a 401 it trades
 * the refresh token for new tokens and replays the request once, calling onSignedOut if that trade
 * fails. Tokens are read from and written back to SessionStore.
 */
package com.calrobex.uchaguzi.data

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Attaches the current access token and transparently rotates it on HTTP 401. */
internal class AuthInterceptor(
    private val session: SessionStore,
    private val onSignedOut: () -> Unit,
) : Interceptor {
    // Unauthenticated endpoints — never attach a token to these.
    private fun isPublic(path: String): Boolean =
        path.contains("/v1/auth/") || path.endsWith("/v1/register") || path.endsWith("/v1/public/settings")

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val path = original.url.encodedPath
        val public = isPublic(path)
        val access = session.access
        val req = if (!public && access != null) {
            original.withAuth(access)
        } else original

        val response = chain.proceed(req)
        // Rotation happens only for a 401 on a non-public path with a refresh token stored;
        // anything else returns untouched.
        if (response.code != 401 || public || session.refresh == null) return response
        response.close()

        val newAccess = tryRefresh(chain) ?: run { onSignedOut(); return response }
        // Rebuilds from the original request, not req, so the stale token is replaced; a second
        // 401 is returned as is.
        return chain.proceed(original.withAuth(newAccess))
    }

    private fun Request.withAuth(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()

    private fun tryRefresh(chain: Interceptor.Chain): String? = try {
        val body = appJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(session.refresh!!))
        val url = "${Network.baseUrl}v1/auth/refresh"
        val r = chain.proceed(
            Request.Builder().url(url)
                .post(body.toRequestBody("application/json".toMediaType())).build()
        )
        if (!r.isSuccessful) { r.close(); null } else {
            val text = r.body?.string().orEmpty(); r.close()
            val lr = appJson.decodeFromString(LoginResponse.serializer(), text)
            // A reply without a refresh token keeps the old one; one without an access token
            // yields null, as does any exception.
            lr.accessToken?.also { session.access = it; session.refresh = lr.refreshToken ?: session.refresh }
        }
    } catch (_: Exception) { null }
}
