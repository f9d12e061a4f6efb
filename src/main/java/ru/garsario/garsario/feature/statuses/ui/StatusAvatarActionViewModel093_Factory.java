/*
 * Builds a StatusAvatarActionViewModel093 from five dependencies: an AuthRepository, a
 * StatusesRepository, LocalSettings, an AppSettingsRepository and ReportedContent. create stores
 * one provider for each dependency, and get reads all five in constructor order and passes them to
 * newInstance. StatusAvatarActionViewModel093_HiltModules keys the same class into Hilt's
 * view-model map.
 */
package ru.garsario.garsario.feature.statuses.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository;

public final class StatusAvatarActionViewModel093_Factory implements Factory<StatusAvatarActionViewModel093> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<StatusesRepository> statusesProvider;

  /**
   * Supplies the LocalSettings object, which is separate from the AppSettingsRepository supplied
   * by settingsProvider.
   */
  private final Provider<LocalSettings> localProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<ReportedContent> reportedProvider;

  private StatusAvatarActionViewModel093_Factory(Provider<AuthRepository> authProvider,
      Provider<StatusesRepository> statusesProvider, Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider,
      Provider<ReportedContent> reportedProvider) {
    this.authProvider = authProvider;
    this.statusesProvider = statusesProvider;
    this.localProvider = localProvider;
    this.settingsProvider = settingsProvider;
    this.reportedProvider = reportedProvider;
  }

  @Override
  public StatusAvatarActionViewModel093 get() {
    // Arguments follow the constructor's order: auth, statuses, local, settings, reported. Every
    // call builds a new view model.
    return newInstance(authProvider.get(), statusesProvider.get(), localProvider.get(), settingsProvider.get(), reportedProvider.get());
  }

  public static StatusAvatarActionViewModel093_Factory create(Provider<AuthRepository> authProvider,
      Provider<StatusesRepository> statusesProvider, Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider,
      Provider<ReportedContent> reportedProvider) {
    return new StatusAvatarActionViewModel093_Factory(authProvider, statusesProvider, localProvider, settingsProvider, reportedProvider);
  }

  /**
   * Direct construction from ready objects, with no provider lookups.
   */
  public static StatusAvatarActionViewModel093 newInstance(AuthRepository auth,
      StatusesRepository statuses, LocalSettings local, AppSettingsRepository settings,
      ReportedContent reported) {
    return new StatusAvatarActionViewModel093(auth, statuses, local, settings, reported);
  }
}
