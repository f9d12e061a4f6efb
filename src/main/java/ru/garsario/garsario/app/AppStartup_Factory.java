/*
 * Builds AppStartup objects for Dagger from sixteen providers, one per AppStartup constructor
 * argument. create stores the providers. Each get call asks every provider for a value and passes
 * the values by position to newInstance, which calls the AppStartup constructor. No instance is
 * kept here, so each get builds a new AppStartup unless the caller scopes the binding.
 */
package ru.garsario.garsario.app;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.calls.mic.MicWatch;
import ru.garsario.garsario.core.net.ConnectivityStatus;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.core.update.InstallationReporter077;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls;
import ru.garsario.garsario.feature.chats.data.ChatInboxSync120;
import ru.garsario.garsario.feature.contacts.data.ContactAliases080;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.realtime.RealtimeCoordinator;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.share.ShareShortcuts;
import ru.garsario.garsario.feature.shell.ShellBadges;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppStartup_Factory implements Factory<AppStartup> {
  // Yields the whole BeforeAuthStep set as one value. AppStartup receives whatever members it
  // holds, with no filtering or ordering applied here.
  private final Provider<Set<BeforeAuthStep>> beforeAuthProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<RealtimeCoordinator> realtimeProvider;

  private final Provider<ConnectivityStatus> connectivityProvider;

  private final Provider<MicWatch> micWatchProvider;

  private final Provider<ShellBadges> badgesProvider;

  private final Provider<IncomingCalls> incomingCallsProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<ShareShortcuts> shareShortcutsProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<ContactAliases080> contactAliasesProvider;

  private final Provider<InstallationReporter077> installationProvider;

  private final Provider<ChatInboxSync120> chatInboxProvider;

  // The scope is passed through like any other dependency; this factory launches nothing on it.
  private final Provider<CoroutineScope> scopeProvider;

  // Private, so factories come only from create, which keeps each provider without calling it.
  private AppStartup_Factory(Provider<Set<BeforeAuthStep>> beforeAuthProvider,
      Provider<ThemeController> themesProvider, Provider<AppSettingsRepository> settingsProvider,
      Provider<AuthRepository> authProvider, Provider<RealtimeCoordinator> realtimeProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<MicWatch> micWatchProvider,
      Provider<ShellBadges> badgesProvider, Provider<IncomingCalls> incomingCallsProvider,
      Provider<CallApi> callsProvider, Provider<ShareShortcuts> shareShortcutsProvider,
      Provider<ContactNames> contactNamesProvider,
      Provider<ContactAliases080> contactAliasesProvider,
      Provider<InstallationReporter077> installationProvider,
      Provider<ChatInboxSync120> chatInboxProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.beforeAuthProvider = beforeAuthProvider;
    this.themesProvider = themesProvider;
    this.settingsProvider = settingsProvider;
    this.authProvider = authProvider;
    this.realtimeProvider = realtimeProvider;
    this.connectivityProvider = connectivityProvider;
    this.micWatchProvider = micWatchProvider;
    this.badgesProvider = badgesProvider;
    this.incomingCallsProvider = incomingCallsProvider;
    this.callsProvider = callsProvider;
    this.shareShortcutsProvider = shareShortcutsProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.contactAliasesProvider = contactAliasesProvider;
    this.installationProvider = installationProvider;
    this.chatInboxProvider = chatInboxProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public AppStartup get() {
    return newInstance(beforeAuthProvider.get(), themesProvider.get(), settingsProvider.get(), authProvider.get(), realtimeProvider.get(), connectivityProvider.get(), micWatchProvider.get(), badgesProvider.get(), incomingCallsProvider.get(), callsProvider.get(), shareShortcutsProvider.get(), contactNamesProvider.get(), contactAliasesProvider.get(), installationProvider.get(), chatInboxProvider.get(), scopeProvider.get());
  }

  // Only stores the providers; no dependency is resolved until get is called.
  public static AppStartup_Factory create(Provider<Set<BeforeAuthStep>> beforeAuthProvider,
      Provider<ThemeController> themesProvider, Provider<AppSettingsRepository> settingsProvider,
      Provider<AuthRepository> authProvider, Provider<RealtimeCoordinator> realtimeProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<MicWatch> micWatchProvider,
      Provider<ShellBadges> badgesProvider, Provider<IncomingCalls> incomingCallsProvider,
      Provider<CallApi> callsProvider, Provider<ShareShortcuts> shareShortcutsProvider,
      Provider<ContactNames> contactNamesProvider,
      Provider<ContactAliases080> contactAliasesProvider,
      Provider<InstallationReporter077> installationProvider,
      Provider<ChatInboxSync120> chatInboxProvider, Provider<CoroutineScope> scopeProvider) {
    return new AppStartup_Factory(beforeAuthProvider, themesProvider, settingsProvider, authProvider, realtimeProvider, connectivityProvider, micWatchProvider, badgesProvider, incomingCallsProvider, callsProvider, shareShortcutsProvider, contactNamesProvider, contactAliasesProvider, installationProvider, chatInboxProvider, scopeProvider);
  }

  // Parameter order mirrors the AppStartup constructor, and get relies on this to line up each
  // provider with its argument. Code that already holds all sixteen values can call this directly
  // and skip the providers.
  public static AppStartup newInstance(Set<BeforeAuthStep> beforeAuth, ThemeController themes,
      AppSettingsRepository settings, AuthRepository auth, RealtimeCoordinator realtime,
      ConnectivityStatus connectivity, MicWatch micWatch, ShellBadges badges,
      IncomingCalls incomingCalls, CallApi calls, ShareShortcuts shareShortcuts,
      ContactNames contactNames, ContactAliases080 contactAliases,
      InstallationReporter077 installation, ChatInboxSync120 chatInbox, CoroutineScope scope) {
    return new AppStartup(beforeAuth, themes, settings, auth, realtime, connectivity, micWatch, badges, incomingCalls, calls, shareShortcuts, contactNames, contactAliases, installation, chatInbox, scope);
  }
}
