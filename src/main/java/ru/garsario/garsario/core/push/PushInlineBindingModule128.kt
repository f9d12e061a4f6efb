/*
 * Hilt module that declares PushCurrentAssociation128 as an optional binding and satisfies it in
 * the singleton component with the injected PushBindingStore128, which is itself returned as that
 * interface.
 */
package ru.garsario.garsario.core.push

import dagger.BindsOptionalOf
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class PushInlineBindingModule128 {
    @BindsOptionalOf
    abstract fun currentAssociation128(): PushCurrentAssociation128

    companion object {
        @Provides
        @Singleton
        fun confirmedAssociation128(
            store: PushBindingStore128,
        ): PushCurrentAssociation128 = store
    }
}
