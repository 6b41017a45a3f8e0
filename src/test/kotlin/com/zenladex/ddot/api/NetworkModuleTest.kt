/*
 * Checks how the auth client answers a 401 after BackendStub.shared expires access tokens. The
 * call is retried once with refreshed tokens, which AuthSessionStore then holds. When the refresh
 * is refused, the original 401 is thrown and the stored tokens stay as they were.
 * NetworkModule.initialize is called before authRetrofit or AuthSessionStore is used.
 */
package com.zenladex.ddot.api

import android.app.Application
import com.zenladex.ddot.api.models.SendOtpRequest
import com.zenladex.ddot.api.models.VerifyOtpRequest
import com.zenladex.ddot.api.services.AuthApiService
import com.zenladex.ddot.stubs.backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkModuleTest {
    @Test
    fun refusedCallIsRetriedOnceWithRefreshedTokens() = runBlocking {
        val backend = BackendStub.shared
        val context = RuntimeEnvironment.getApplication()
        NetworkModule.initialize(context)
        val store = AuthSessionStore.get(context)
        val service = NetworkModule.authRetrofit.create(AuthApiService::class.java)
        service.sendOtp(SendOtpRequest("+91", "9000000042"))
        val session = service.verifyOtp(VerifyOtpRequest("+91", "9000000042", backend.otpFor("+91", "9000000042")!!, null))
        // Saving the session gives the client its tokens to send.
        store.saveAuthSession(session)

        backend.expireAccessTokens()
        service.getProfiles()
        // A new refresh token in the store shows that the refresh ran and its tokens were saved.
        assertNotEquals(session.refreshToken, store.refreshToken)

        // A refused refresh hands the original 401 back and keeps the session as it was.
        backend.expireAccessTokens()
        // Puts back the first session, whose refresh token the earlier refresh replaced.
        store.saveAuthSession(session)
        val error = runCatching { service.getProfiles() }.exceptionOrNull()
        assertEquals(401, (error as HttpException).code())
        assertEquals(session.accessToken to session.refreshToken, store.accessToken to store.refreshToken)
    }
}
