/*
 * Builds ShellBadges from the chat, reads and auth repositories, an AppBadge and a coroutine
 * scope. create captures the five providers. Each get resolves all of them in order and passes the
 * values to newInstance, which calls the ShellBadges constructor.
 */
package ru.garsario.garsario.feature.shell;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.badge.AppBadge;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ShellBadges_Factory implements Factory<ShellBadges> {
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<AppBadge> appBadgeProvider;

  private final Provider<CoroutineScope> scopeProvider;

  // Kept private so that instances come only from create.
  private ShellBadges_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<ReadsRepository> readsProvider, Provider<AuthRepository> authProvider,
      Provider<AppBadge> appBadgeProvider, Provider<CoroutineScope> scopeProvider) {
    this.chatsProvider = chatsProvider;
    this.readsProvider = readsProvider;
    this.authProvider = authProvider;
    this.appBadgeProvider = appBadgeProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ShellBadges get() {
    // No dependency is wrapped lazily, so every provider is called on each get. A failure in any
    // of them stops construction before the later ones run.
    return newInstance(chatsProvider.get(), readsProvider.get(), authProvider.get(), appBadgeProvider.get(), scopeProvider.get());
  }

  public static ShellBadges_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<ReadsRepository> readsProvider, Provider<AuthRepository> authProvider,
      Provider<AppBadge> appBadgeProvider, Provider<CoroutineScope> scopeProvider) {
    return new ShellBadges_Factory(chatsProvider, readsProvider, authProvider, appBadgeProvider, scopeProvider);
  }

  // Builds directly for callers that already hold the five dependencies. The parameter order
  // matches the constructor's.
  public static ShellBadges newInstance(ChatListRepository chats, ReadsRepository reads,
      AuthRepository auth, AppBadge appBadge, CoroutineScope scope) {
    return new ShellBadges(chats, reads, auth, appBadge, scope);
  }
}
