/*
 * Retrofit declarations for account recovery. The capabilities and password calls send the
 * X-Xion-No-Auth header. The email request, confirm and lookup calls carry a RequestSessionEpoch
 * instead, passed as a Retrofit request tag so that code handling the request can read it.
 */
package ru.garsario.garsario.feature.auth.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

interface EmailRecoveryApi127 {
    @GET("auth/recovery/capabilities")
    @Headers("X-Xion-No-Auth: 1")
    suspend fun capabilities(): RecoveryCapabilities127
    @POST("auth/recovery/email/request")
    suspend fun requestEmail(
        @Body body: RecoveryEmailRequest127,
        @Tag owner: RequestSessionEpoch,
    ): RecoveryChallenge127

    @POST("auth/recovery/email/confirm")
    suspend fun confirmEmail(
        @Body body: RecoveryCode127,
        @Tag owner: RequestSessionEpoch,
    ): RecoveryEmailConfirmed127

    @GET("auth/recovery/email")
    suspend fun email(
        @Tag owner: RequestSessionEpoch,
    ): RecoveryEmail127

    /**
     * Password recovery takes two calls: this one starts from an identifier and returns a
     * challenge, and a separate confirm call follows.
     */
    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/recovery/password/request")
    suspend fun requestPassword(
        @Body body: RecoveryIdentifier127,
    ): RecoveryChallenge127

    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/recovery/password/confirm")
    suspend fun confirmPassword(
        @Body body: RecoveryPassword127,
    ): RecoveryOk127
}
