/*
 * Adapts ChatInfoViewModel_Factory to the ChatInfoViewModel.Factory interface: create(route)
 * forwards the route to the delegate's get, so callers holding a route can obtain a view model.
 * The two static methods each wrap a new adapter in an InstanceFactory, one typed as
 * javax.inject.Provider and the other as Dagger's internal Provider.
 */
package ru.garsario.garsario.feature.chats.ui.info;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import ru.garsario.garsario.app.nav.ChatInfoRoute;

public final class ChatInfoViewModel_Factory_Impl implements ChatInfoViewModel.Factory {
  private final ChatInfoViewModel_Factory delegateFactory;

  ChatInfoViewModel_Factory_Impl(ChatInfoViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ChatInfoViewModel create(ChatInfoRoute route) {
    return delegateFactory.get(route);
  }

  public static Provider<ChatInfoViewModel.Factory> create(
      ChatInfoViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatInfoViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ChatInfoViewModel.Factory> createFactoryProvider(
      ChatInfoViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatInfoViewModel_Factory_Impl(delegateFactory));
  }
}
