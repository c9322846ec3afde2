package com.calrobex.uchaguzi.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The Json of every body: unknown keys are skipped, absent ones take the classes' defaults. */
internal val appJson = Json { ignoreUnknownKeys = true }

/** Builds the Retrofit [Api] with the auth interceptor. */
object Network {
    /** The server every call goes to; the start command and the tests point it at the stand-in. */
    @Volatile var baseUrl = "https://api.example/"

    fun build(session: SessionStore, onSignedOut: () -> Unit): Api {
        // Every request goes through AuthInterceptor, which is handed the session and onSignedOut.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(session, onSignedOut))
            .build()

        // Bodies are converted with appJson, declared as application/json.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(appJson.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(Api::class.java)
    }
}
