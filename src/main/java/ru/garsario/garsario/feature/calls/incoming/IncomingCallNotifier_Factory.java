/*
 * Supplies IncomingCallNotifier instances. get asks the context, notification-channel, avatar and
 * coroutine-scope providers for one value each and passes them straight into the constructor
 * through newInstance. Unlike the lock-screen factory, nothing is deferred, so all four
 * dependencies are resolved as soon as a notifier is requested. create only stores the providers
 * for later calls.
 */
package ru.garsario.garsario.feature.calls.incoming;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.push.NotificationAvatars;
import ru.garsario.garsario.core.push.NotificationChannels;

public final class IncomingCallNotifier_Factory implements Factory<IncomingCallNotifier> {
  private final Provider<Context> contextProvider;

  private final Provider<NotificationChannels> channelsProvider;

  private final Provider<NotificationAvatars> avatarsProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private IncomingCallNotifier_Factory(Provider<Context> contextProvider,
      Provider<NotificationChannels> channelsProvider, Provider<NotificationAvatars> avatarsProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.channelsProvider = channelsProvider;
    this.avatarsProvider = avatarsProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public IncomingCallNotifier get() {
    // The argument order must match the constructor: context, channels, avatars, scope. The
    // providers are read left to right.
    return newInstance(contextProvider.get(), channelsProvider.get(), avatarsProvider.get(), scopeProvider.get());
  }

  public static IncomingCallNotifier_Factory create(Provider<Context> contextProvider,
      Provider<NotificationChannels> channelsProvider,
      Provider<NotificationAvatars> avatarsProvider, Provider<CoroutineScope> scopeProvider) {
    return new IncomingCallNotifier_Factory(contextProvider, channelsProvider, avatarsProvider, scopeProvider);
  }

  /**
   * Static, so callers holding ready values can build a notifier without any providers.
   */
  public static IncomingCallNotifier newInstance(Context context, NotificationChannels channels,
      NotificationAvatars avatars, CoroutineScope scope) {
    return new IncomingCallNotifier(context, channels, avatars, scope);
  }
}
