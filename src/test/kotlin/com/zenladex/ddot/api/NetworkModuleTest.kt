package com.zenladex.ddot.api

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.zenladex.ddot.api.models.AuthUser
import com.zenladex.ddot.api.models.VerifyOtpResponse
import com.zenladex.ddot.api.services.AuthApiService
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkModuleTest {
    companion object {
        private val refreshBodies = mutableListOf<String>()

        /** A backend that refuses every bearer but "new" and gives "new" for refresh token "r1". */
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                val (code, json) = when {
                    ex.requestURI.path == "/auth/refresh" -> {
                        refreshBodies += body
                        if ("\"r1\"" in body) 200 to """{"access_token":"new","refresh_token":"r2","expires_in":3600}"""
                        else 401 to "{}"
                    }
                    ex.requestHeaders.getFirst("Authorization") == "Bearer new" -> 200 to """{"profiles":[]}"""
                    else -> 401 to "{}"
                }
                val bytes = json.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            System.setProperty("ddot.api.baseUrl", "http://127.0.0.1:${server.address.port}/")
        }
    }

    @Test
    fun refusedCallIsRetriedOnceWithRefreshedTokens() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        NetworkModule.initialize(context)
        val store = AuthSessionStore.get(context)
        val service = NetworkModule.authRetrofit.create(AuthApiService::class.java)
        val user = AuthUser("u1", "+91", "9000000000")

        store.saveAuthSession(VerifyOtpResponse("old", "r1", user = user))
        assertEquals(emptyList<Any>(), service.getProfiles().profiles)
        assertEquals("new" to "r2", store.accessToken to store.refreshToken)
        assertEquals(listOf("""{"refresh_token":"r1"}"""), refreshBodies)

        // A refused refresh hands the original 401 back and keeps the session as it was.
        store.saveAuthSession(VerifyOtpResponse("old", "revoked", user = user))
        val error = runCatching { service.getProfiles() }.exceptionOrNull()
        assertEquals(401, (error as HttpException).code())
        assertEquals("old" to "revoked", store.accessToken to store.refreshToken)
    }
}
