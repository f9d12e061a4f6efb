/*
 * Assembles a ConnectivityStatus from five collaborators: a NetWatch, an InternetWatch111, the
 * realtime SocketConnectionState, an HttpConnectionProbe111 and a CoroutineScope. create stores
 * one provider for each, and get resolves all five and passes them to newInstance, which calls the
 * constructor.
 */
package ru.garsario.garsario.core.net;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.realtime.SocketConnectionState;

public final class ConnectivityStatus_Factory implements Factory<ConnectivityStatus> {
  private final Provider<NetWatch> netWatchProvider;

  private final Provider<InternetWatch111> internetProvider;

  private final Provider<SocketConnectionState> socketProvider;

  private final Provider<HttpConnectionProbe111> probeProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ConnectivityStatus_Factory(Provider<NetWatch> netWatchProvider,
      Provider<InternetWatch111> internetProvider, Provider<SocketConnectionState> socketProvider,
      Provider<HttpConnectionProbe111> probeProvider, Provider<CoroutineScope> scopeProvider) {
    this.netWatchProvider = netWatchProvider;
    this.internetProvider = internetProvider;
    this.socketProvider = socketProvider;
    this.probeProvider = probeProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ConnectivityStatus get() {
    // The providers are read left to right on every call, and the factory keeps no instance of its
    // own. Any sharing of NetWatch, socket state or scope therefore comes from how those providers
    // are scoped.
    return newInstance(netWatchProvider.get(), internetProvider.get(), socketProvider.get(), probeProvider.get(), scopeProvider.get());
  }

  public static ConnectivityStatus_Factory create(Provider<NetWatch> netWatchProvider,
      Provider<InternetWatch111> internetProvider, Provider<SocketConnectionState> socketProvider,
      Provider<HttpConnectionProbe111> probeProvider, Provider<CoroutineScope> scopeProvider) {
    return new ConnectivityStatus_Factory(netWatchProvider, internetProvider, socketProvider, probeProvider, scopeProvider);
  }

  /**
   * Lets callers build a ConnectivityStatus from ready objects without providers. The parameter
   * order has to match the ConnectivityStatus constructor exactly, because the arguments are
   * passed through by position.
   */
  public static ConnectivityStatus newInstance(NetWatch netWatch, InternetWatch111 internet,
      SocketConnectionState socket, HttpConnectionProbe111 probe, CoroutineScope scope) {
    return new ConnectivityStatus(netWatch, internet, socket, probe, scope);
  }
}
