package ru.garsario.garsario.core.calls.engine

import javax.inject.Qualifier

/** Qualifies the main-thread dispatcher used inside the call engine. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class CallMainDispatcher
