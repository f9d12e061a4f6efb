package ru.garsario.garsario.feature.contacts.data

import dagger.Binds
import dagger.Module

/** Связывает [ContactNames] с [ContactNameLookup]. */
@Module
abstract class ContactNamesModule {
    /**
     * Any injection of ContactNameLookup receives the ContactNames instance.
     */
    @Binds
    abstract fun bindNames(impl: ContactNames): ContactNameLookup
}
