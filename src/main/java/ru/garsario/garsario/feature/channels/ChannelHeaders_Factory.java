/*
 * Creates ChannelHeaders and hands it the AuthRepository provider itself rather than a resolved
 * repository. The repository is therefore only looked up when ChannelHeaders asks that provider
 * for it.
 */
package ru.garsario.garsario.feature.channels;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChannelHeaders_Factory implements Factory<ChannelHeaders> {
  private final Provider<AuthRepository> authProvider;

  private ChannelHeaders_Factory(Provider<AuthRepository> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public ChannelHeaders get() {
    // Passes the provider rather than authProvider.get(), so AuthRepository is not resolved while
    // ChannelHeaders is being built. The dagger.internal Provider is accepted where newInstance
    // expects a javax.inject.Provider.
    return newInstance(authProvider);
  }

  public static ChannelHeaders_Factory create(Provider<AuthRepository> authProvider) {
    return new ChannelHeaders_Factory(authProvider);
  }

  public static ChannelHeaders newInstance(javax.inject.Provider<AuthRepository> auth) {
    return new ChannelHeaders(auth);
  }
}
