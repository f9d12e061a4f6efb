/*
 * Builds ChatsListViewModel from seventeen providers covering chats, reads, missed calls, the
 * socket, home tabs, auth, contact names, live presence, channels, users, the disk cache, channel
 * headers, the settings badge, statuses, local and app settings, and reported content. The
 * constructor is private and only stores each provider in a final field, so the factory is
 * obtained through create. Each get resolves every provider in field order and passes the results
 * to newInstance, which forwards them positionally to the ChatsListViewModel constructor. Apart
 * from the providers, the factory keeps no state between calls.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.channels.ChannelHeaders;
import ru.garsario.garsario.feature.channels.ChannelsApi;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.LiveChatPresence;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.settings.ui.SettingsBadge;
import ru.garsario.garsario.feature.shell.HomeTabs;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class ChatsListViewModel_Factory implements Factory<ChatsListViewModel> {
  /**
   * The seventeen provider fields map one to one onto constructor parameters. Adding a view model
   * dependency therefore needs a new field, a new parameter in both the constructor and create, an
   * assignment, and a matching argument in get and in newInstance.
   */
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ReadsRepository> readsProvider;

  /**
   * When MissedCalls is supplied through MissedCalls_Factory, resolving this provider also
   * resolves the missed calls API, socket, auth repository, coroutine scope and token storage
   * behind it.
   */
  private final Provider<MissedCalls> missedProvider;

  /**
   * SocketService and AuthRepository are also requested by MissedCalls_Factory; whether both
   * consumers receive one instance depends on how those bindings are scoped.
   */
  private final Provider<SocketService> socketProvider;

  private final Provider<HomeTabs> homeTabsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<LiveChatPresence> livePresenceProvider;

  private final Provider<ChannelsApi> channelApiProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<ChannelHeaders> channelHeadersProvider;

  private final Provider<SettingsBadge> settingsBadgeProvider;

  private final Provider<StatusesRepository> statusesProvider;

  private final Provider<LocalSettings> localSettingsProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<ReportedContent> reportedProvider;

  /**
   * The constructor is private, so the graph must go through create; each argument is stored
   * unchanged, with no null checks here.
   */
  private ChatsListViewModel_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<ReadsRepository> readsProvider, Provider<MissedCalls> missedProvider,
      Provider<SocketService> socketProvider, Provider<HomeTabs> homeTabsProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> contactNamesProvider,
      Provider<LiveChatPresence> livePresenceProvider, Provider<ChannelsApi> channelApiProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ChannelHeaders> channelHeadersProvider, Provider<SettingsBadge> settingsBadgeProvider,
      Provider<StatusesRepository> statusesProvider, Provider<LocalSettings> localSettingsProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<ReportedContent> reportedProvider) {
    this.chatsProvider = chatsProvider;
    this.readsProvider = readsProvider;
    this.missedProvider = missedProvider;
    this.socketProvider = socketProvider;
    this.homeTabsProvider = homeTabsProvider;
    this.authProvider = authProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.livePresenceProvider = livePresenceProvider;
    this.channelApiProvider = channelApiProvider;
    this.usersProvider = usersProvider;
    this.diskProvider = diskProvider;
    this.channelHeadersProvider = channelHeadersProvider;
    this.settingsBadgeProvider = settingsBadgeProvider;
    this.statusesProvider = statusesProvider;
    this.localSettingsProvider = localSettingsProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.reportedProvider = reportedProvider;
  }

  /**
   * Each call asks all seventeen providers in field order, left to right as Java evaluates
   * arguments, and returns a new view model. If any provider throws, construction stops before
   * newInstance runs.
   */
  @Override
  public ChatsListViewModel get() {
    return newInstance(chatsProvider.get(), readsProvider.get(), missedProvider.get(), socketProvider.get(), homeTabsProvider.get(), authProvider.get(), contactNamesProvider.get(), livePresenceProvider.get(), channelApiProvider.get(), usersProvider.get(), diskProvider.get(), channelHeadersProvider.get(), settingsBadgeProvider.get(), statusesProvider.get(), localSettingsProvider.get(), appSettingsProvider.get(), reportedProvider.get());
  }

  /**
   * create only forwards to the private constructor; its parameter order is identical to the
   * constructor's, so both must change together.
   */
  public static ChatsListViewModel_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<ReadsRepository> readsProvider, Provider<MissedCalls> missedProvider,
      Provider<SocketService> socketProvider, Provider<HomeTabs> homeTabsProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> contactNamesProvider,
      Provider<LiveChatPresence> livePresenceProvider, Provider<ChannelsApi> channelApiProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ChannelHeaders> channelHeadersProvider, Provider<SettingsBadge> settingsBadgeProvider,
      Provider<StatusesRepository> statusesProvider, Provider<LocalSettings> localSettingsProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<ReportedContent> reportedProvider) {
    return new ChatsListViewModel_Factory(chatsProvider, readsProvider, missedProvider, socketProvider, homeTabsProvider, authProvider, contactNamesProvider, livePresenceProvider, channelApiProvider, usersProvider, diskProvider, channelHeadersProvider, settingsBadgeProvider, statusesProvider, localSettingsProvider, appSettingsProvider, reportedProvider);
  }

  /**
   * Takes already-resolved dependencies, so code that holds them can build the view model without
   * providers. All seventeen parameter types differ, so an argument placed out of order fails to
   * compile instead of silently wiring the wrong object.
   */
  public static ChatsListViewModel newInstance(ChatListRepository chats, ReadsRepository reads,
      MissedCalls missed, SocketService socket, HomeTabs homeTabs, AuthRepository auth,
      ContactNames contactNames, LiveChatPresence livePresence, ChannelsApi channelApi,
      UsersRepository users, JsonDiskCache disk, ChannelHeaders channelHeaders,
      SettingsBadge settingsBadge, StatusesRepository statuses, LocalSettings localSettings,
      AppSettingsRepository appSettings, ReportedContent reported) {
    return new ChatsListViewModel(chats, reads, missed, socket, homeTabs, auth, contactNames, livePresence, channelApi, users, disk, channelHeaders, settingsBadge, statuses, localSettings, appSettings, reported);
  }
}
