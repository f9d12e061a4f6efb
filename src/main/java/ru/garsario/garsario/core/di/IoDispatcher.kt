/*
 * Qualifier marking the injected dispatcher meant for blocking I/O work.
 */
package ru.garsario.garsario.core.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class IoDispatcher
