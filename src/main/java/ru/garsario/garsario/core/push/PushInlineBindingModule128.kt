package ru.garsario.garsario.core.push

import dagger.BindsOptionalOf
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
abstract class PushInlineBindingModule128 {
    /**
     * Lets an Optional of this interface be injected.
     */
    @BindsOptionalOf
    abstract fun currentAssociation128(): PushCurrentAssociation128

    companion object {
        /**
         * Binding it to the store means the Optional is always present here.
         */
        @Provides
        @Singleton
        fun confirmedAssociation128(
            store: PushBindingStore128,
        ): PushCurrentAssociation128 = store
    }
}
