package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Retrofit surface for the auth endpoints:
 *
 *  - `POST auth/register` — create an account, returning an [AuthResponse].
 *  - `POST auth/login` — sign in, returning an [AuthResponse].
 *  - `POST auth/logout` — end the session.
 *  - `GET users/me` — the current account.
 *
 * Register, login and logout are sent with the `X-Xion-No-Auth` header.
 */
interface AuthApi {

    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/register")
    suspend fun register(@Body body: JsonObject): AuthResponse

    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/login")
    suspend fun login(@Body body: JsonObject): AuthResponse

    /**
     * Logout also carries X-Xion-No-Auth and takes a JSON body. With a Unit return, any response
     * body is ignored.
     */
    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/logout")
    suspend fun logout(@Body body: JsonObject)

    /**
     * The only call here sent without X-Xion-No-Auth.
     */
    @GET("users/me")
    suspend fun me(): UserModel
}
