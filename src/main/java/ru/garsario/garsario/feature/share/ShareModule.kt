package ru.garsario.garsario.feature.share

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Bindings of the share flow. */
@Module
@InstallIn(SingletonComponent::class)
abstract class ShareModule
