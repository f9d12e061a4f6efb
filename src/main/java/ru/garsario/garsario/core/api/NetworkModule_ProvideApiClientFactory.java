/*
 * Supplies the OkHttpClient that is assembled by NetworkModule.provideApiClient from five
 * dependencies: a bare client, the auth header interceptor, the token authenticator, the account
 * block interceptor and the diagnostics interceptor. get resolves all five providers on each call,
 * in that order, and then calls the module method. The result passes through
 * checkNotNullFromProvides, so a null from the module becomes a NullPointerException at injection
 * time rather than a failure later in request code.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NetworkModule_ProvideApiClientFactory implements Factory<OkHttpClient> {
  // Holds another OkHttpClient binding, the one the module builds on; it has the same type as this
  // factory's result.
  private final Provider<OkHttpClient> bareProvider;

  private final Provider<AuthHeaderInterceptor> authHeaderProvider;

  private final Provider<TokenAuthenticator> authenticatorProvider;

  private final Provider<AccountBlockInterceptor> accountBlockProvider;

  private final Provider<DiagnosticsInterceptor> diagnosticsProvider;

  private NetworkModule_ProvideApiClientFactory(Provider<OkHttpClient> bareProvider,
      Provider<AuthHeaderInterceptor> authHeaderProvider,
      Provider<TokenAuthenticator> authenticatorProvider,
      Provider<AccountBlockInterceptor> accountBlockProvider,
      Provider<DiagnosticsInterceptor> diagnosticsProvider) {
    this.bareProvider = bareProvider;
    this.authHeaderProvider = authHeaderProvider;
    this.authenticatorProvider = authenticatorProvider;
    this.accountBlockProvider = accountBlockProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public OkHttpClient get() {
    // Every dependency is resolved before the module is called, so a failure in any provider stops
    // construction before provideApiClient runs.
    return provideApiClient(bareProvider.get(), authHeaderProvider.get(), authenticatorProvider.get(), accountBlockProvider.get(), diagnosticsProvider.get());
  }

  public static NetworkModule_ProvideApiClientFactory create(Provider<OkHttpClient> bareProvider,
      Provider<AuthHeaderInterceptor> authHeaderProvider,
      Provider<TokenAuthenticator> authenticatorProvider,
      Provider<AccountBlockInterceptor> accountBlockProvider,
      Provider<DiagnosticsInterceptor> diagnosticsProvider) {
    return new NetworkModule_ProvideApiClientFactory(bareProvider, authHeaderProvider, authenticatorProvider, accountBlockProvider, diagnosticsProvider);
  }

  public static OkHttpClient provideApiClient(OkHttpClient bare, AuthHeaderInterceptor authHeader,
      TokenAuthenticator authenticator, AccountBlockInterceptor accountBlock,
      DiagnosticsInterceptor diagnostics) {
    // NetworkModule is reached through its INSTANCE field, and the call is checked for null before
    // it is returned to the caller.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApiClient(bare, authHeader, authenticator, accountBlock, diagnostics));
  }
}
