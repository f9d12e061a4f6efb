/*
 * Constructs AuthViewModel from providers of AuthRepository, AppSettingsRepository and
 * SafetyRepository. create captures the three providers, and get() resolves them in constructor
 * order and delegates to newInstance. The view model built here is the instance that
 * AuthViewModel_HiltModules.BindsModule places into the ViewModel map under the AuthViewModel
 * class key.
 */
package ru.garsario.garsario.feature.auth.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<SafetyRepository> safetyProvider;

  private AuthViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<SafetyRepository> safetyProvider) {
    this.authProvider = authProvider;
    this.settingsProvider = settingsProvider;
    this.safetyProvider = safetyProvider;
  }

  @Override
  public AuthViewModel get() {
    // A new AuthViewModel is constructed on every call, so any reuse of a view model has to come
    // from the caller's lifecycle handling.
    return newInstance(authProvider.get(), settingsProvider.get(), safetyProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<AppSettingsRepository> settingsProvider,
      Provider<SafetyRepository> safetyProvider) {
    return new AuthViewModel_Factory(authProvider, settingsProvider, safetyProvider);
  }

  public static AuthViewModel newInstance(AuthRepository auth, AppSettingsRepository settings,
      SafetyRepository safety) {
    return new AuthViewModel(auth, settings, safety);
  }
}
