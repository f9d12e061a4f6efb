/*
 * Builds AvatarBadgeStore objects for dependency injection. The factory keeps eight providers, one
 * for each constructor argument. Each get call reads every provider once and passes the values, in
 * constructor order, to newInstance. The constructor is private, so create is the way to obtain a
 * factory. newInstance can also be called directly with ready objects, which skips the providers
 * entirely.
 */
package ru.garsario.garsario.ui.avatar;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.LiveChatPresence;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository;

public final class AvatarBadgeStore_Factory implements Factory<AvatarBadgeStore> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<StatusesRepository> statusesProvider;

  private final Provider<LocalSettings> localProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<ReportedContent> reportedProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<LiveChatPresence> presenceProvider;

  /**
   * Supplies the coroutine scope passed to the store as its last argument; whether the same scope
   * comes back each time depends on how this provider is bound, not on this factory.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private AvatarBadgeStore_Factory(Provider<AuthRepository> authProvider,
      Provider<StatusesRepository> statusesProvider, Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<ReportedContent> reportedProvider,
      Provider<SocketService> socketProvider, Provider<LiveChatPresence> presenceProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.authProvider = authProvider;
    this.statusesProvider = statusesProvider;
    this.localProvider = localProvider;
    this.settingsProvider = settingsProvider;
    this.reportedProvider = reportedProvider;
    this.socketProvider = socketProvider;
    this.presenceProvider = presenceProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public AvatarBadgeStore get() {
    // Providers are read in field order, and nothing is cached here, so every get produces a new
    // AvatarBadgeStore even when the providers hand back shared dependencies.
    return newInstance(authProvider.get(), statusesProvider.get(), localProvider.get(), settingsProvider.get(), reportedProvider.get(), socketProvider.get(), presenceProvider.get(), scopeProvider.get());
  }

  /**
   * Only stores the providers without calling any of them, so no dependency is resolved until get
   * runs.
   */
  public static AvatarBadgeStore_Factory create(Provider<AuthRepository> authProvider,
      Provider<StatusesRepository> statusesProvider, Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<ReportedContent> reportedProvider,
      Provider<SocketService> socketProvider, Provider<LiveChatPresence> presenceProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new AvatarBadgeStore_Factory(authProvider, statusesProvider, localProvider, settingsProvider, reportedProvider, socketProvider, presenceProvider, scopeProvider);
  }

  /**
   * Forwards the arguments unchanged and in the same order to the store's constructor; get relies
   * on this order when it passes the provider results.
   */
  public static AvatarBadgeStore newInstance(AuthRepository auth, StatusesRepository statuses,
      LocalSettings local, AppSettingsRepository settings, ReportedContent reported,
      SocketService socket, LiveChatPresence presence, CoroutineScope scope) {
    return new AvatarBadgeStore(auth, statuses, local, settings, reported, socket, presence, scope);
  }
}
