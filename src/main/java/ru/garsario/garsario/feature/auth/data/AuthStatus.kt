/*
 * Three auth states; AuthState uses Unknown as its default status.
 */
package ru.garsario.garsario.feature.auth.data

enum class AuthStatus { Unknown, Authenticated, Unauthenticated }
