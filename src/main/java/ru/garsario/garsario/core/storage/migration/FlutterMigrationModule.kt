/*
 * Hilt module installed in the singleton component that binds the Android implementations to
 * FlutterEspBackend and LegacyAesKeyUnwrapper, so injection sites ask for the interfaces only.
 */
package ru.garsario.garsario.core.storage.migration

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Привязки реализаций, нужных для миграции из Flutter-хранилищ.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class FlutterMigrationModule {
    @Binds
    abstract fun bindEspBackend(impl: AndroidFlutterEspBackend): FlutterEspBackend

    @Binds
    abstract fun bindAesKeyUnwrapper(impl: AndroidKeystoreAesKeyUnwrapper): LegacyAesKeyUnwrapper
}
