/*
 * Adds ResumableUploader to the multibound SessionHooks set, so code that injects the set receives
 * the uploader as one entry.
 */
package ru.garsario.garsario.core.runtime

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module @InstallIn(SingletonComponent::class)
abstract class RuntimeSessionModule { @Binds @IntoSet abstract fun uploadHook(uploader:ResumableUploader):SessionHooks }
