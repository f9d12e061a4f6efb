/*
 * Builds SettingsBadge from chat list, auth, update, safety and coroutine-scope dependencies.
 * create() captures the five providers. Each get() resolves all five in one pass and hands them to
 * newInstance(), so every call yields a fresh badge object.
 */
package ru.garsario.garsario.feature.settings.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.update.UpdateService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;

public final class SettingsBadge_Factory implements Factory<SettingsBadge> {
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<UpdateService> updatesProvider;

  private final Provider<SafetyRepository> safetyProvider;

  private final Provider<CoroutineScope> scopeProvider;

  /**
   * Fields are set only here, and the constructor is private, so create() is the only way to
   * obtain this factory.
   */
  private SettingsBadge_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<AuthRepository> authProvider, Provider<UpdateService> updatesProvider,
      Provider<SafetyRepository> safetyProvider, Provider<CoroutineScope> scopeProvider) {
    this.chatsProvider = chatsProvider;
    this.authProvider = authProvider;
    this.updatesProvider = updatesProvider;
    this.safetyProvider = safetyProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public SettingsBadge get() {
    // Argument order must mirror SettingsBadge's constructor: chats, auth, updates, safety, scope.
    return newInstance(chatsProvider.get(), authProvider.get(), updatesProvider.get(), safetyProvider.get(), scopeProvider.get());
  }

  public static SettingsBadge_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<AuthRepository> authProvider, Provider<UpdateService> updatesProvider,
      Provider<SafetyRepository> safetyProvider, Provider<CoroutineScope> scopeProvider) {
    return new SettingsBadge_Factory(chatsProvider, authProvider, updatesProvider, safetyProvider, scopeProvider);
  }

  /**
   * Used when the caller already holds all five dependencies and needs no provider lookups.
   */
  public static SettingsBadge newInstance(ChatListRepository chats, AuthRepository auth,
      UpdateService updates, SafetyRepository safety, CoroutineScope scope) {
    return new SettingsBadge(chats, auth, updates, safety, scope);
  }
}
