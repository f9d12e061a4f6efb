/*
 * Adds ReportedContent to the app-wide, Hilt-collected set of SessionHooks implementations.
 */
package ru.garsario.garsario.feature.safety.data

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet

import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
abstract class SafetyHooksModule {
	@Binds @IntoSet
	abstract fun bindReportedHook(impl: ReportedContent): SessionHooks
}
