package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.api.models.RefreshTokenRequest
import com.zenladex.ddot.api.services.AuthApiService
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's HTTP clients and Retrofit instances. Authenticated calls carry the stored access
 * token as a Bearer; an expired token is refreshed before the call, and a call refused with 401
 * is retried once after a refresh.
 */
object NetworkModule {
    @Volatile
    private var appContext: Context? = null
    private val refreshLock = Any()

    /** Called at app start (and again by receivers that may run first); safe to repeat. */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        ServerTimeProvider.initialize(context)
    }

    private fun sessionStore(): AuthSessionStore? = appContext?.let { AuthSessionStore.get(it) }

    // Every response's Date header keeps the server clock offset current.
    private val serverTimeInterceptor = Interceptor { chain ->
        chain.proceed(chain.request()).also { ServerTimeProvider.updateFromDateHeader(it.header("Date")) }
    }

    private val apiHosts: Set<String> by lazy {
        listOf(ApiConfig.AUTH_BASE_URL, ApiConfig.ORDER_BASE_URL, ApiConfig.CATALOG_BASE_URL)
            .map { it.toHttpUrl().host }
            .toSet()
    }

    // The token goes only to the API's hosts; images from other hosts load without it.
    private val bearerInterceptor = Interceptor { chain ->
        val store = sessionStore()
        if (store == null || chain.request().url.host !in apiHosts) {
            return@Interceptor chain.proceed(chain.request())
        }
        if (!store.isAccessTokenValid() && !store.refreshToken.isNullOrBlank()) {
            refreshAccessToken(store, store.accessToken)
        }
        val token = store.accessToken
        val request = if (token.isNullOrBlank()) chain.request() else {
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        }
        chain.proceed(request)
    }

    private val refusedAuthenticator = Authenticator { _, response ->
        val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        val store = sessionStore()
        if (store == null || sentToken == null || response.priorResponse != null) return@Authenticator null
        val token = refreshAccessToken(store, sentToken) ?: return@Authenticator null
        response.request.newBuilder().header("Authorization", "Bearer $token").build()
    }

    // The refresh call has its own client (and dispatcher), so it never waits behind the calls
    // that are waiting for it.
    private val refreshService: AuthApiService by lazy {
        retrofit(ApiConfig.AUTH_BASE_URL, OkHttpClient.Builder().addInterceptor(serverTimeInterceptor).build())
            .create(AuthApiService::class.java)
    }

    /**
     * Returns a usable access token: one that another caller got meanwhile, or a new one from
     * auth/refresh; null when there is no refresh token or the refresh fails.
     */
    private fun refreshAccessToken(store: AuthSessionStore, staleToken: String?): String? =
        synchronized(refreshLock) {
            val current = store.accessToken
            if (!current.isNullOrBlank() && current != staleToken && store.isAccessTokenValid()) {
                return@synchronized current
            }
            val refreshToken = store.refreshToken?.takeIf { it.isNotBlank() } ?: return@synchronized null
            runCatching { runBlocking { refreshService.refreshToken(RefreshTokenRequest(refreshToken = refreshToken)) } }
                .getOrNull()
                ?.also(store::updateTokens)
                ?.accessToken
        }

    private val authenticatedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(serverTimeInterceptor)
            .addInterceptor(bearerInterceptor)
            .authenticator(refusedAuthenticator)
            .build()
    }

    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    val authRetrofit: Retrofit by lazy { retrofit(ApiConfig.AUTH_BASE_URL, authenticatedClient) }

    val orderRetrofit: Retrofit by lazy { retrofit(ApiConfig.ORDER_BASE_URL, authenticatedClient) }

    val catalogRetrofit: Retrofit by lazy { retrofit(ApiConfig.CATALOG_BASE_URL, authenticatedClient) }

    /** The client of the authenticated calls; images load through it too. */
    fun authenticatedHttpClient(): OkHttpClient = authenticatedClient
}
