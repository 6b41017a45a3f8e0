package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.CurrentUserResponse
import com.zenladex.ddot.api.models.GetProfilesResponse
import com.zenladex.ddot.api.models.LogoutRequest
import com.zenladex.ddot.api.models.LogoutResponse
import com.zenladex.ddot.api.models.ProfilePhotoResponse
import com.zenladex.ddot.api.models.RefreshTokenRequest
import com.zenladex.ddot.api.models.RefreshTokenResponse
import com.zenladex.ddot.api.models.SendOtpRequest
import com.zenladex.ddot.api.models.SendOtpResponse
import com.zenladex.ddot.api.models.UpsertProfileRequest
import com.zenladex.ddot.api.models.UpsertProfileResponse
import com.zenladex.ddot.api.models.VerifyOtpRequest
import com.zenladex.ddot.api.models.VerifyOtpResponse
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Service for handling user authentication related API calls.
 */
interface AuthApiService {
    
    /**
     * Register new user with phone number.
     */
    @POST("auth/register")
    suspend fun register(
        @Body registerRequest: Map<String, @JvmSuppressWildcards Any>
    ): Map<String, @JvmSuppressWildcards Any>
    
    /**
     * Send OTP to the registered phone number.
     *
     * @param request Request body for the OTP
     * @return SendOtpResponse
     */
    @POST("auth/send-otp")
    suspend fun sendOtp(@Body request: SendOtpRequest): SendOtpResponse

    /**
     * Verify the OTP entered by the user.
     * 
     * @param request VerifyOtpRequest
     * @return VerifyOtpResponse
     */
    @POST("auth/verify-otp")
    suspend fun verifyOtp(@Body request: VerifyOtpRequest): VerifyOtpResponse

    /**
     * Get the user's profiles.
     * 
     * @return GetProfilesResponse with list of profiles
     */
    @GET("profiles")
    suspend fun getProfiles(): GetProfilesResponse

    /**
     * Fetch current authenticated user details.
     */
    @GET("users/me")
    suspend fun getCurrentUser(): CurrentUserResponse

    /**
     * Create or update user profile.
     * 
     * @param request UpsertProfileRequest
     * @return UpsertProfileResponse
     */
    @POST("users/profile")
    suspend fun upsertProfile(@Body request: UpsertProfileRequest): UpsertProfileResponse

    /**
     * Upload profile photo as a multipart request.
     * 
     * @param file MultipartBody part containing the image file
     * @return ProfilePhotoResponse
     */
    @Multipart
    @POST("users/profile/photo")
    suspend fun uploadProfilePhoto(@Part file: MultipartBody.Part): ProfilePhotoResponse

    /**
     * Logout user.
     * 
     * @param request LogoutRequest
     * @return LogoutResponse
     */
    @POST("auth/logout")
    suspend fun logout(@Body request: LogoutRequest): LogoutResponse

    /**
     * Refresh access token using refresh token
     * 
     * @param request RefreshTokenRequest
     * @return RefreshTokenResponse
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): RefreshTokenResponse
}
