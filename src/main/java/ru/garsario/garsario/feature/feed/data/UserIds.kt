package ru.garsario.garsario.feature.feed.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import ru.garsario.garsario.feature.auth.data.AuthState

/** Проекция авторизации в id текущего пользователя. */
fun Flow<AuthState>.userIds(): Flow<String?> = map { it.user?.id }
