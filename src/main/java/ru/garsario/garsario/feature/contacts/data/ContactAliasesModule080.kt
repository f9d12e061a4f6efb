/*
 * Registers ContactAliases080 in the SingletonComponent Hilt graph as one more SessionHooks entry,
 * so it joins the injected set of session hooks.
 */
package ru.garsario.garsario.feature.contacts.data

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet

import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
internal abstract class ContactAliasesModule080 {
    @Binds @IntoSet abstract fun sessionHook(impl: ContactAliases080): SessionHooks
}
