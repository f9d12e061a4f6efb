package ru.garsario.garsario.app

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** App-wide bindings that no feature module supplies. */
@Module
@InstallIn(SingletonComponent::class)
abstract class AppModule
