/*
 * Builds DefaultChatScreenGateway objects for Dagger from 24 dependencies. They range from message
 * storage, caches and the outbox, through network APIs and the socket, to settings, auth and a
 * coroutine scope. create stores one provider per dependency in the constructor's order. Each get
 * call asks every provider for one object and passes all 24 to newInstance, which calls the
 * gateway constructor with them in the same order. No provider is asked for anything until get
 * runs. A new gateway is built on each call, and the scoping of every dependency is decided by its
 * own provider's binding.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.sound.ChatSounds;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache;
import ru.garsario.garsario.feature.chats.data.ChatInfoApi;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;
import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.chats.data.MessagesRepository;
import ru.garsario.garsario.feature.chats.data.OpenChats;
import ru.garsario.garsario.feature.chats.data.ReadStateCache;
import ru.garsario.garsario.feature.chats.data.TextSendPresentation124;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaDownloads090;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class DefaultChatScreenGateway_Factory implements Factory<DefaultChatScreenGateway> {
  /**
   * The 24 provider fields are final and set once in the constructor. They are read only in get,
   * so adding a dependency means adding a field, a constructor parameter, a create parameter, a
   * newInstance parameter and a get argument, all at the same position.
   */
  private final Provider<MessagesRepository> messagesProvider;

  private final Provider<ReadStateCache> readCacheProvider;

  private final Provider<ChatHeaderCache> headerCacheProvider;

  private final Provider<MessagesDao> messagesDaoProvider;

  private final Provider<ChatOutbox> outboxProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<ChatsApi> chatsApiProvider;

  private final Provider<OpenChats> openChatsProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatSounds> chatSoundsProvider;

  /**
   * ChatScreenApi is the type that the ChatScreenModule factory in this package builds from
   * Retrofit.
   */
  private final Provider<ChatScreenApi> apiProvider;

  private final Provider<ChatInfoApi> chatInfoApiProvider;

  private final Provider<TokenStorage> mentionTokensProvider;

  private final Provider<AutoMediaDownloads090> autoMediaProvider;

  private final Provider<ChatVisibilityEpoch076> mediaVisibilityProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<AuthRepository> authProvider;

  /**
   * This is the only coroutine scope the gateway receives. Its lifetime is whatever the graph's
   * CoroutineScope binding gives it, not the lifetime of this factory.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TextSendPresentation124> textEcho124Provider;

  private final Provider<ReportedContent> reported124Provider;

  /**
   * The constructor is private, so create is the only way to build the factory. All 24 parameter
   * types differ, so passing two providers in swapped positions fails to compile instead of
   * silently mixing dependencies.
   */
  private DefaultChatScreenGateway_Factory(Provider<MessagesRepository> messagesProvider,
      Provider<ReadStateCache> readCacheProvider, Provider<ChatHeaderCache> headerCacheProvider,
      Provider<MessagesDao> messagesDaoProvider, Provider<ChatOutbox> outboxProvider,
      Provider<ChatListRepository> chatListProvider, Provider<ChatsApi> chatsApiProvider,
      Provider<OpenChats> openChatsProvider, Provider<SocketService> socketProvider,
      Provider<ReadsRepository> readsProvider, Provider<ActiveFamily> activeFamilyProvider,
      Provider<CallApi> callsProvider, Provider<UsersRepository> usersProvider,
      Provider<ChatSounds> chatSoundsProvider, Provider<ChatScreenApi> apiProvider,
      Provider<ChatInfoApi> chatInfoApiProvider, Provider<TokenStorage> mentionTokensProvider,
      Provider<AutoMediaDownloads090> autoMediaProvider,
      Provider<ChatVisibilityEpoch076> mediaVisibilityProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider,
      Provider<TextSendPresentation124> textEcho124Provider,
      Provider<ReportedContent> reported124Provider) {
    // The assignments only store the providers. None of them is called here, which keeps building
    // the factory cheap and free of side effects.
    this.messagesProvider = messagesProvider;
    this.readCacheProvider = readCacheProvider;
    this.headerCacheProvider = headerCacheProvider;
    this.messagesDaoProvider = messagesDaoProvider;
    this.outboxProvider = outboxProvider;
    this.chatListProvider = chatListProvider;
    this.chatsApiProvider = chatsApiProvider;
    this.openChatsProvider = openChatsProvider;
    this.socketProvider = socketProvider;
    this.readsProvider = readsProvider;
    this.activeFamilyProvider = activeFamilyProvider;
    this.callsProvider = callsProvider;
    this.usersProvider = usersProvider;
    this.chatSoundsProvider = chatSoundsProvider;
    this.apiProvider = apiProvider;
    this.chatInfoApiProvider = chatInfoApiProvider;
    this.mentionTokensProvider = mentionTokensProvider;
    this.autoMediaProvider = autoMediaProvider;
    this.mediaVisibilityProvider = mediaVisibilityProvider;
    this.settingsProvider = settingsProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.textEcho124Provider = textEcho124Provider;
    this.reported124Provider = reported124Provider;
  }

  @Override
  public DefaultChatScreenGateway get() {
    // Java evaluates the arguments from left to right, so the providers are called in field order,
    // starting with messages and ending with reported124. If one of them throws, the providers
    // after it are not called and no gateway is built. With 24 providers, a failure in the fifth,
    // the outbox, leaves 19 unfetched.
    return newInstance(messagesProvider.get(), readCacheProvider.get(), headerCacheProvider.get(), messagesDaoProvider.get(), outboxProvider.get(), chatListProvider.get(), chatsApiProvider.get(), openChatsProvider.get(), socketProvider.get(), readsProvider.get(), activeFamilyProvider.get(), callsProvider.get(), usersProvider.get(), chatSoundsProvider.get(), apiProvider.get(), chatInfoApiProvider.get(), mentionTokensProvider.get(), autoMediaProvider.get(), mediaVisibilityProvider.get(), settingsProvider.get(), authProvider.get(), scopeProvider.get(), textEcho124Provider.get(), reported124Provider.get());
  }

  /**
   * Accepts the providers in the same order as the private constructor and forwards them
   * unchanged, so both parameter lists must change together.
   */
  public static DefaultChatScreenGateway_Factory create(
      Provider<MessagesRepository> messagesProvider, Provider<ReadStateCache> readCacheProvider,
      Provider<ChatHeaderCache> headerCacheProvider, Provider<MessagesDao> messagesDaoProvider,
      Provider<ChatOutbox> outboxProvider, Provider<ChatListRepository> chatListProvider,
      Provider<ChatsApi> chatsApiProvider, Provider<OpenChats> openChatsProvider,
      Provider<SocketService> socketProvider, Provider<ReadsRepository> readsProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<CallApi> callsProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatSounds> chatSoundsProvider,
      Provider<ChatScreenApi> apiProvider, Provider<ChatInfoApi> chatInfoApiProvider,
      Provider<TokenStorage> mentionTokensProvider,
      Provider<AutoMediaDownloads090> autoMediaProvider,
      Provider<ChatVisibilityEpoch076> mediaVisibilityProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<TextSendPresentation124> textEcho124Provider,
      Provider<ReportedContent> reported124Provider) {
    // Creates a new factory on each call. The provider references are kept as given.
    return new DefaultChatScreenGateway_Factory(messagesProvider, readCacheProvider, headerCacheProvider, messagesDaoProvider, outboxProvider, chatListProvider, chatsApiProvider, openChatsProvider, socketProvider, readsProvider, activeFamilyProvider, callsProvider, usersProvider, chatSoundsProvider, apiProvider, chatInfoApiProvider, mentionTokensProvider, autoMediaProvider, mediaVisibilityProvider, settingsProvider, authProvider, scopeProvider, textEcho124Provider, reported124Provider);
  }

  /**
   * Lets callers that already hold the 24 objects build a gateway directly, without providers. get
   * routes through this method, so constructor changes need updating only here and in get.
   */
  public static DefaultChatScreenGateway newInstance(MessagesRepository messages,
      ReadStateCache readCache, ChatHeaderCache headerCache, MessagesDao messagesDao,
      ChatOutbox outbox, ChatListRepository chatList, ChatsApi chatsApi, OpenChats openChats,
      SocketService socket, ReadsRepository reads, ActiveFamily activeFamily, CallApi calls,
      UsersRepository users, ChatSounds chatSounds, ChatScreenApi api, ChatInfoApi chatInfoApi,
      TokenStorage mentionTokens, AutoMediaDownloads090 autoMedia,
      ChatVisibilityEpoch076 mediaVisibility, AppSettingsRepository settings, AuthRepository auth,
      CoroutineScope scope, TextSendPresentation124 textEcho124,
      ReportedContent reported124) {
    // The argument order mirrors the gateway constructor exactly, with a distinct type in each
    // position.
    return new DefaultChatScreenGateway(messages, readCache, headerCache, messagesDao, outbox, chatList, chatsApi, openChats, socket, reads, activeFamily, calls, users, chatSounds, api, chatInfoApi, mentionTokens, autoMedia, mediaVisibility, settings, auth, scope, textEcho124, reported124);
  }
}
