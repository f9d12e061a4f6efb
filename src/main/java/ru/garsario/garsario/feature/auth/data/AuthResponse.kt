/*
 * Serializable login result that pairs the user model with its access and refresh tokens.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val user: UserModel,
    val accessToken: String,
    val refreshToken: String,
)
