package ru.garsario.garsario.app

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet

/**
 * Регистрирует Flutter-миграцию ([FlutterMigrationStep]) в множестве шагов
 * [BeforeAuthStep] через multibinding ([IntoSet]).
 */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class MigrationStepModule {
    /**
     * IntoSet adds this step as one element of the Set<BeforeAuthStep>. Other steps join the same
     * set.
     */
    @Binds
    @IntoSet
    abstract fun migrationStep(impl: FlutterMigrationStep): BeforeAuthStep
}
