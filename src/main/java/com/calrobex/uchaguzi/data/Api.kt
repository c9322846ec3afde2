/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions, each returning the decoded
 * response model. Paths fall into public data, authentication, and the signed-in user's own
 * resources under v1/me; AuthInterceptor adds the bearer token to requests whose path it does not
 * treat as public.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface Api {
    @GET("v1/public/settings")
    suspend fun settings(): Settings

    /**
     * Although under v1/public, this path and parties are not matched by AuthInterceptor.isPublic,
     * so they carry a token whenever one is held.
     */
    @GET("v1/public/geo")
    suspend fun geo(): GeoResponse

    @GET("v1/public/parties")
    suspend fun parties(): PartiesResponse

    /**
     * Takes a free-form JsonObject rather than a typed request, as do updateProfile and addBanner.
     */
    @POST("v1/register")
    suspend fun register(@Body body: JsonObject): RegisterResponse

    @POST("v1/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Answers with the same LoginResponse as login; AuthInterceptor also posts to this path
     * directly when rotating tokens.
     */
    @POST("v1/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): LoginResponse

    @GET("v1/me")
    suspend fun me(): Me

    @PUT("v1/me/profile")
    suspend fun updateProfile(@Body body: JsonObject): Me

    @GET("v1/me/wallet")
    suspend fun wallet(): Wallet

    @GET("v1/me/donations")
    suspend fun donations(): DonationsResponse

    @GET("v1/me/disbursements")
    suspend fun disbursements(): MyDisbursements

    @POST("v1/me/disbursements/resend")
    suspend fun resendPayout(): OkResponse

    @GET("v1/me/referrals")
    suspend fun referrals(): ReferralsResponse

    @GET("v1/me/banners")
    suspend fun myBanners(): BannersResponse

    @POST("v1/me/banners")
    suspend fun addBanner(@Body body: JsonObject): BannerId

    @DELETE("v1/me/banners/{id}")
    suspend fun deleteBanner(@Path("id") id: Long): OkResponse

    @GET("v1/me/kyc")
    suspend fun kyc(): MyKyc

    @POST("v1/otp/send")
    suspend fun sendOtp(@Body body: SendOtpRequest): OkResponse

    @PUT("v1/me/pin")
    suspend fun setPin(@Body body: SetPinRequest): OkResponse

    @POST("v1/auth/pin/forgot")
    suspend fun forgotPin(@Body body: ForgotPinRequest): OkResponse

    @POST("v1/auth/pin/reset")
    suspend fun resetPin(@Body body: ResetPinRequest): OkResponse

    // Raw response body with the image bytes.
    @GET("v1/public/aspirants/{slug}/banner/{id}")
    suspend fun bannerImage(
        @Path("slug") slug: String,
        @Path("id") id: Long,
    ): okhttp3.ResponseBody
}
