/*
 * Turns a ChannelHeaders into a SessionHooks implementation. get() resolves ChannelHeaders from
 * its provider and passes it to ChannelsModule.INSTANCE.headerSessionHook, whose result must not
 * be null.
 */
package ru.garsario.garsario.feature.channels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.SessionHooks;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChannelsModule_HeaderSessionHookFactory implements Factory<SessionHooks> {
  private final Provider<ChannelHeaders> headersProvider;

  private ChannelsModule_HeaderSessionHookFactory(Provider<ChannelHeaders> headersProvider) {
    this.headersProvider = headersProvider;
  }

  @Override
  public SessionHooks get() {
    // ChannelHeaders is requested again on each get(), so the hook is built around whichever
    // instance that provider returns.
    return headerSessionHook(headersProvider.get());
  }

  public static ChannelsModule_HeaderSessionHookFactory create(
      Provider<ChannelHeaders> headersProvider) {
    return new ChannelsModule_HeaderSessionHookFactory(headersProvider);
  }

  public static SessionHooks headerSessionHook(ChannelHeaders headers) {
    // If headerSessionHook returns null, checkNotNullFromProvides throws a NullPointerException,
    // so consumers of this SessionHooks binding always receive a value.
    return Preconditions.checkNotNullFromProvides(ChannelsModule.INSTANCE.headerSessionHook(headers));
  }
}
