/*
 * Assembles IncomingCalls, the object with the most collaborators in this package, including the
 * ringer, notifier, store and lock-screen helpers whose own factories sit beside it. get resolves
 * fifteen dependencies eagerly and wraps two of them, CallApi and AuthRepository, in Lazy so they
 * are fetched only on first use. create stores all seventeen providers once, and newInstance
 * mirrors the constructor's parameter list for callers with ready values. Every argument is
 * positional, so adding or reordering a dependency means updating the fields, constructor, create,
 * get and newInstance together.
 */
package ru.garsario.garsario.feature.calls.incoming;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.calls.log.CallLog;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.push.ChatNotifications;
import ru.garsario.garsario.core.push.NotificationChannels;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.calls.log.CallsLogRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup;

public final class IncomingCalls_Factory implements Factory<IncomingCalls> {
  private final Provider<Context> contextProvider;

  private final Provider<CallApi> callApiProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ChatListRepository> chatsProvider;

  /**
   * These four types are the ones built by the neighbouring factories in this package. Which
   * instance each provider returns depends on how the component binds it.
   */
  private final Provider<IncomingCallRinger> ringerProvider;

  private final Provider<IncomingCallNotifier> notifierProvider;

  private final Provider<IncomingCallStore> storeProvider;

  private final Provider<CallOverLockScreen> overLockProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<NotificationChannels> channelsProvider;

  private final Provider<ChatNotifications> chatNotificationsProvider;

  private final Provider<CallsLogRepository> callsLogProvider;

  private final Provider<ContactNameLookup> contactNamesProvider;

  private final Provider<CallLog> logProvider;

  /**
   * The scope and the dispatcher are taken as given. This factory does not decide where
   * IncomingCalls runs its coroutines; it only passes both objects through.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  /**
   * Only create can build the factory, and because every field is final, the provider set stays
   * fixed for the factory's lifetime.
   */
  private IncomingCalls_Factory(Provider<Context> contextProvider,
      Provider<CallApi> callApiProvider, Provider<AuthRepository> authProvider,
      Provider<SocketService> socketProvider, Provider<ChatListRepository> chatsProvider,
      Provider<IncomingCallRinger> ringerProvider, Provider<IncomingCallNotifier> notifierProvider,
      Provider<IncomingCallStore> storeProvider, Provider<CallOverLockScreen> overLockProvider,
      Provider<AppVisibility> visibilityProvider, Provider<NotificationChannels> channelsProvider,
      Provider<ChatNotifications> chatNotificationsProvider,
      Provider<CallsLogRepository> callsLogProvider,
      Provider<ContactNameLookup> contactNamesProvider, Provider<CallLog> logProvider,
      Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.callApiProvider = callApiProvider;
    this.authProvider = authProvider;
    this.socketProvider = socketProvider;
    this.chatsProvider = chatsProvider;
    this.ringerProvider = ringerProvider;
    this.notifierProvider = notifierProvider;
    this.storeProvider = storeProvider;
    this.overLockProvider = overLockProvider;
    this.visibilityProvider = visibilityProvider;
    this.channelsProvider = channelsProvider;
    this.chatNotificationsProvider = chatNotificationsProvider;
    this.callsLogProvider = callsLogProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.logProvider = logProvider;
    this.scopeProvider = scopeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public IncomingCalls get() {
    // Providers are read in argument order, so any side effects of their get calls happen in that
    // order. CallApi and AuthRepository are not read here at all: DoubleCheck.lazy defers their
    // providers until IncomingCalls first calls get on the Lazy, and then caches that single
    // result.
    return newInstance(contextProvider.get(), DoubleCheck.lazy(callApiProvider), DoubleCheck.lazy(authProvider), socketProvider.get(), chatsProvider.get(), ringerProvider.get(), notifierProvider.get(), storeProvider.get(), overLockProvider.get(), visibilityProvider.get(), channelsProvider.get(), chatNotificationsProvider.get(), callsLogProvider.get(), contactNamesProvider.get(), logProvider.get(), scopeProvider.get(), ioProvider.get());
  }

  public static IncomingCalls_Factory create(Provider<Context> contextProvider,
      Provider<CallApi> callApiProvider, Provider<AuthRepository> authProvider,
      Provider<SocketService> socketProvider, Provider<ChatListRepository> chatsProvider,
      Provider<IncomingCallRinger> ringerProvider, Provider<IncomingCallNotifier> notifierProvider,
      Provider<IncomingCallStore> storeProvider, Provider<CallOverLockScreen> overLockProvider,
      Provider<AppVisibility> visibilityProvider, Provider<NotificationChannels> channelsProvider,
      Provider<ChatNotifications> chatNotificationsProvider,
      Provider<CallsLogRepository> callsLogProvider,
      Provider<ContactNameLookup> contactNamesProvider, Provider<CallLog> logProvider,
      Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> ioProvider) {
    // Every provider has a distinct type parameter, so passing two of them in the wrong order
    // fails at compile time instead of silently miswiring a dependency.
    return new IncomingCalls_Factory(contextProvider, callApiProvider, authProvider, socketProvider, chatsProvider, ringerProvider, notifierProvider, storeProvider, overLockProvider, visibilityProvider, channelsProvider, chatNotificationsProvider, callsLogProvider, contactNamesProvider, logProvider, scopeProvider, ioProvider);
  }

  /**
   * Takes CallApi and AuthRepository already wrapped as Lazy, so a caller holding plain instances
   * must wrap them before calling this.
   */
  public static IncomingCalls newInstance(Context context, Lazy<CallApi> callApi,
      Lazy<AuthRepository> auth, SocketService socket, ChatListRepository chats,
      IncomingCallRinger ringer, IncomingCallNotifier notifier, IncomingCallStore store,
      CallOverLockScreen overLock, AppVisibility visibility, NotificationChannels channels,
      ChatNotifications chatNotifications, CallsLogRepository callsLog,
      ContactNameLookup contactNames, CallLog log, CoroutineScope scope, CoroutineDispatcher io) {
    return new IncomingCalls(context, callApi, auth, socket, chats, ringer, notifier, store, overLock, visibility, channels, chatNotifications, callsLog, contactNames, log, scope, io);
  }
}
