package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Архив опросов. */
@Serializable
data object PollArchiveRoute
