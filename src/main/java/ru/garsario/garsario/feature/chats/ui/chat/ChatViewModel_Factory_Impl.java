/*
 * Adapts ChatViewModel_Factory to the ChatViewModel.Factory interface, so callers that hold only a
 * ChatRoute can build a ChatViewModel. create(route) forwards the route to the delegate's get. The
 * static methods wrap one adapter in a provider.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import ru.garsario.garsario.app.nav.ChatRoute;

public final class ChatViewModel_Factory_Impl implements ChatViewModel.Factory {
  private final ChatViewModel_Factory delegateFactory;

  ChatViewModel_Factory_Impl(ChatViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ChatViewModel create(ChatRoute route) {
    return delegateFactory.get(route);
  }

  /**
   * Both static methods wrap a single new adapter in an InstanceFactory, so the provider returns
   * that same adapter on every call. They differ only in whether they return the javax or the
   * dagger Provider type.
   */
  public static Provider<ChatViewModel.Factory> create(ChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ChatViewModel.Factory> createFactoryProvider(
      ChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ChatViewModel_Factory_Impl(delegateFactory));
  }
}
