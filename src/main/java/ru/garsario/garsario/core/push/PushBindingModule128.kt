/*
 * Binds PushBinding128 into the multibound set of SessionHooks and provides a single
 * PushBindingApi128 client, which Retrofit generates from the shared Retrofit instance.
 */
package ru.garsario.garsario.core.push

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import javax.inject.Singleton
import retrofit2.Retrofit
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
abstract class PushBindingModule128 {
  @Binds @IntoSet
  abstract fun lifecycle(implementation: PushBinding128): SessionHooks

  companion object {
    @Provides
    @Singleton
    fun api(retrofit: Retrofit): PushBindingApi128 = retrofit.create(PushBindingApi128::class.java)
  }
}
