/*
 * Installed in SingletonComponent, so ContactNameLookup resolves to ContactNames app-wide; @Binds
 * aliases the type with no factory body.
 */
package ru.garsario.garsario.feature.contacts.data

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Связывает [ContactNames] с [ContactNameLookup]. */
@Module
@InstallIn(SingletonComponent::class)
abstract class ContactNamesModule {
    @Binds
    abstract fun bindNames(impl: ContactNames): ContactNameLookup
}
