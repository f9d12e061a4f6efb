/*
 * Fills four fields of an XionApp from Dagger providers: startup, diagnostics, an OkHttpClient and
 * token storage. create wraps the providers. injectMembers pulls one value from each provider in a
 * fixed order and routes it through a public static setter that assigns the field, so a single
 * field can also be set on its own.
 */
package ru.garsario.garsario;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.app.AppStartup;
import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.runtime.RuntimeDiagnostics;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class XionApp_MembersInjector implements MembersInjector<XionApp> {
  private final Provider<AppStartup> startupProvider;

  private final Provider<RuntimeDiagnostics> diagnosticsProvider;

  private final Provider<OkHttpClient> httpProvider;

  private final Provider<TokenStorage> tokensProvider;

  private XionApp_MembersInjector(Provider<AppStartup> startupProvider,
      Provider<RuntimeDiagnostics> diagnosticsProvider, Provider<OkHttpClient> httpProvider,
      Provider<TokenStorage> tokensProvider) {
    this.startupProvider = startupProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.httpProvider = httpProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public void injectMembers(XionApp instance) {
    // Startup is resolved and assigned first and tokens last. If a provider throws, the sequence
    // stops with the earlier fields already set.
    injectStartup(instance, startupProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
    injectHttp(instance, httpProvider.get());
    injectTokens(instance, tokensProvider.get());
  }

  public static MembersInjector<XionApp> create(Provider<AppStartup> startupProvider,
      Provider<RuntimeDiagnostics> diagnosticsProvider, Provider<OkHttpClient> httpProvider,
      Provider<TokenStorage> tokensProvider) {
    return new XionApp_MembersInjector(startupProvider, diagnosticsProvider, httpProvider, tokensProvider);
  }

  public static void injectStartup(XionApp instance, AppStartup startup) {
    instance.startup = startup;
  }

  public static void injectDiagnostics(XionApp instance, RuntimeDiagnostics diagnostics) {
    instance.diagnostics = diagnostics;
  }

  // The @Named("bare") qualifier ties this setter to the OkHttpClient bound under that name, not
  // any other OkHttpClient binding. The httpProvider given to create is expected to supply that
  // client.
  @Named("bare")
  public static void injectHttp(XionApp instance, OkHttpClient http) {
    instance.http = http;
  }

  public static void injectTokens(XionApp instance, TokenStorage tokens) {
    instance.tokens = tokens;
  }
}
