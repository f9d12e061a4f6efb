/*
 * Creates AdminViewModel objects from five dependencies: the admin, app settings and auth
 * repositories, an Android Context and a coroutine dispatcher. create captures the five providers
 * in a new factory. Each get resolves all five and forwards them to newInstance, which calls the
 * constructor directly.
 */
package ru.garsario.garsario.feature.admin.ui;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import ru.garsario.garsario.feature.admin.data.AdminRepository;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;

public final class AdminViewModel_Factory implements Factory<AdminViewModel> {
  private final Provider<AdminRepository> repoProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<Context> contextProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private AdminViewModel_Factory(Provider<AdminRepository> repoProvider,
      Provider<AppSettingsRepository> appSettingsProvider, Provider<AuthRepository> authProvider,
      Provider<Context> contextProvider, Provider<CoroutineDispatcher> ioProvider) {
    this.repoProvider = repoProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.authProvider = authProvider;
    this.contextProvider = contextProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public AdminViewModel get() {
    // The providers are resolved in constructor parameter order on every call, so each view model
    // gets whatever instances the providers return at that moment; this factory caches nothing.
    return newInstance(repoProvider.get(), appSettingsProvider.get(), authProvider.get(), contextProvider.get(), ioProvider.get());
  }

  public static AdminViewModel_Factory create(Provider<AdminRepository> repoProvider,
      Provider<AppSettingsRepository> appSettingsProvider, Provider<AuthRepository> authProvider,
      Provider<Context> contextProvider, Provider<CoroutineDispatcher> ioProvider) {
    return new AdminViewModel_Factory(repoProvider, appSettingsProvider, authProvider, contextProvider, ioProvider);
  }

  /**
   * Lets callers pass ready-made dependencies without providers. The arguments go to the
   * AdminViewModel constructor by position, so the order repo, appSettings, auth, context, io must
   * stay in step with it and with the call inside get.
   */
  public static AdminViewModel newInstance(AdminRepository repo,
      AppSettingsRepository appSettings, AuthRepository auth, Context context, CoroutineDispatcher io) {
    return new AdminViewModel(repo, appSettings, auth, context, io);
  }
}
