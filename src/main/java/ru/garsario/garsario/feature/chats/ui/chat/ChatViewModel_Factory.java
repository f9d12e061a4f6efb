/*
 * Creates ChatViewModel objects that need a ChatRoute known only at run time. The three injected
 * dependencies come from providers stored by create. get takes the route from its caller, asks
 * each provider for one object, and passes all four to the constructor through newInstance.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.app.nav.ChatRoute;
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup;

/**
 * Does not implement Dagger's Factory, because building a view model needs an argument that the
 * graph cannot provide.
 */
public final class ChatViewModel_Factory {
  private final Provider<ChatScreenGateway> gatewayProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private final Provider<ContactNameLookup> contactNamesProvider;

  private ChatViewModel_Factory(Provider<ChatScreenGateway> gatewayProvider,
      Provider<CoroutineScope> appScopeProvider,
      Provider<ContactNameLookup> contactNamesProvider) {
    this.gatewayProvider = gatewayProvider;
    this.appScopeProvider = appScopeProvider;
    this.contactNamesProvider = contactNamesProvider;
  }

  /**
   * The route is passed through unchanged, while the gateway, scope and name lookup are fetched
   * from their providers on every call.
   */
  public ChatViewModel get(ChatRoute route) {
    return newInstance(route, gatewayProvider.get(), appScopeProvider.get(), contactNamesProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<ChatScreenGateway> gatewayProvider,
      Provider<CoroutineScope> appScopeProvider,
      Provider<ContactNameLookup> contactNamesProvider) {
    return new ChatViewModel_Factory(gatewayProvider, appScopeProvider, contactNamesProvider);
  }

  public static ChatViewModel newInstance(ChatRoute route, ChatScreenGateway gateway,
      CoroutineScope appScope, ContactNameLookup contactNames) {
    return new ChatViewModel(route, gateway, appScope, contactNames);
  }
}
