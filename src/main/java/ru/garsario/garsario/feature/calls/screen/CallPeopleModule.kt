/*
 * Tells Hilt to supply AppCallPeopleSource wherever CallPeopleSource is injected, within the
 * app-wide singleton component.
 */
package ru.garsario.garsario.feature.calls.screen

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class CallPeopleModule {
    /**
     * Dagger builds AppCallPeopleSource itself, so that class needs its own binding or injectable
     * constructor.
     */
    @Binds
    abstract fun bindCallPeopleSource(impl: AppCallPeopleSource): CallPeopleSource
}
