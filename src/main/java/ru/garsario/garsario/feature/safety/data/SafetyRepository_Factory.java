/*
 * Builds SafetyRepository objects from six dependencies: the safety and auth network APIs, the
 * auth repository, ReportedContent, the socket service and a coroutine scope. create() records one
 * provider for each, and get() resolves them all in constructor order before delegating to
 * newInstance. ReportedContent comes from its own provider here, so whether it is shared with
 * other users depends on that binding.
 */
package ru.garsario.garsario.feature.safety.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthApi;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

public final class SafetyRepository_Factory implements Factory<SafetyRepository> {
  private final Provider<SafetyApi> apiProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ReportedContent> reportedProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  /**
   * Private, so instances are obtained only through create().
   */
  private SafetyRepository_Factory(Provider<SafetyApi> apiProvider,
      Provider<AuthApi> authApiProvider, Provider<AuthRepository> authProvider,
      Provider<ReportedContent> reportedProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.authApiProvider = authApiProvider;
    this.authProvider = authProvider;
    this.reportedProvider = reportedProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public SafetyRepository get() {
    // All six providers are queried on every call. A failure in any of them stops construction and
    // propagates to the caller.
    return newInstance(apiProvider.get(), authApiProvider.get(), authProvider.get(), reportedProvider.get(), socketProvider.get(), scopeProvider.get());
  }

  public static SafetyRepository_Factory create(Provider<SafetyApi> apiProvider,
      Provider<AuthApi> authApiProvider, Provider<AuthRepository> authProvider,
      Provider<ReportedContent> reportedProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new SafetyRepository_Factory(apiProvider, authApiProvider, authProvider, reportedProvider, socketProvider, scopeProvider);
  }

  /**
   * The constructor order is api, authApi, auth, reported, socket, scope, and get() and create()
   * follow the same sequence.
   */
  public static SafetyRepository newInstance(SafetyApi api, AuthApi authApi, AuthRepository auth,
      ReportedContent reported, SocketService socket, CoroutineScope scope) {
    return new SafetyRepository(api, authApi, auth, reported, socket, scope);
  }
}
