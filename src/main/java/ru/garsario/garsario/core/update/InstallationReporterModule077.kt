/*
 * Binds InstallationReporter077 into the singleton-scoped Set<SessionHooks>, so it receives the
 * session wipe calls along with the set's other members.
 */
package ru.garsario.garsario.core.update

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module @InstallIn(SingletonComponent::class) abstract class InstallationReporterModule077 { @Binds @IntoSet abstract fun sessionHook(impl: InstallationReporter077): SessionHooks }
