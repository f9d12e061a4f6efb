/*
 * Creates UpdateService objects for Dagger from nine providers: the update API, the APK installer,
 * the socket service, the call API, a network watcher, a store updater, an OkHttp client, a
 * coroutine scope and a dispatcher. Nothing is fetched when the factory is built. Each get() call
 * reads every provider once, in field order, and passes the values to newInstance, which forwards
 * them in the same order to the constructor, so every call yields a new service.
 */
package ru.garsario.garsario.core.update;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.net.NetWatch;
import ru.garsario.garsario.core.realtime.SocketService;

public final class UpdateService_Factory implements Factory<UpdateService> {
  private final Provider<UpdateApi> apiProvider;

  private final Provider<ApkInstaller> installerProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<NetWatch> netProvider;

  private final Provider<StoreUpdater> storeProvider;

  private final Provider<OkHttpClient> httpProvider;

  private final Provider<CoroutineScope> scopeProvider;

  /**
   * The dispatcher is a separate dependency from the scope, so the two can be bound independently.
   */
  private final Provider<CoroutineDispatcher> ioProvider;

  private UpdateService_Factory(Provider<UpdateApi> apiProvider,
      Provider<ApkInstaller> installerProvider, Provider<SocketService> socketProvider,
      Provider<CallApi> callsProvider, Provider<NetWatch> netProvider,
      Provider<StoreUpdater> storeProvider, Provider<OkHttpClient> httpProvider,
      Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> ioProvider) {
    this.apiProvider = apiProvider;
    this.installerProvider = installerProvider;
    this.socketProvider = socketProvider;
    this.callsProvider = callsProvider;
    this.netProvider = netProvider;
    this.storeProvider = storeProvider;
    this.httpProvider = httpProvider;
    this.scopeProvider = scopeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public UpdateService get() {
    // Arguments are evaluated left to right, so if a later provider throws, the earlier ones have
    // already produced their values and no service is built.
    return newInstance(apiProvider.get(), installerProvider.get(), socketProvider.get(), callsProvider.get(), netProvider.get(), storeProvider.get(), httpProvider.get(), scopeProvider.get(), ioProvider.get());
  }

  public static UpdateService_Factory create(Provider<UpdateApi> apiProvider,
      Provider<ApkInstaller> installerProvider, Provider<SocketService> socketProvider,
      Provider<CallApi> callsProvider, Provider<NetWatch> netProvider,
      Provider<StoreUpdater> storeProvider, Provider<OkHttpClient> httpProvider,
      Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> ioProvider) {
    return new UpdateService_Factory(apiProvider, installerProvider, socketProvider, callsProvider, netProvider, storeProvider, httpProvider, scopeProvider, ioProvider);
  }

  public static UpdateService newInstance(UpdateApi api, ApkInstaller installer,
      SocketService socket, CallApi calls, NetWatch net, StoreUpdater store, OkHttpClient http,
      CoroutineScope scope, CoroutineDispatcher io) {
    return new UpdateService(api, installer, socket, calls, net, store, http, scope, io);
  }
}
