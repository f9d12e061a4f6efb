/*
 * Adds FamiliesRepository to Hilt's multibound Set<SessionHooks>, so it reaches anything that
 * injects that set along with the other hooks. @Binds requires FamiliesRepository to be injectable
 * and to implement SessionHooks.
 */
package ru.garsario.garsario.feature.families.data

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Регистрирует [FamiliesRepository] как хук сессии.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class FamiliesSessionModule {

    @Binds
    @IntoSet
    abstract fun familiesSessionHook(impl: FamiliesRepository): SessionHooks
}
