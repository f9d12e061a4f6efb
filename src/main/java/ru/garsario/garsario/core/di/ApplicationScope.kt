/*
 * Qualifier for telling apart injected bindings of the same type.
 */
package ru.garsario.garsario.core.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ApplicationScope
