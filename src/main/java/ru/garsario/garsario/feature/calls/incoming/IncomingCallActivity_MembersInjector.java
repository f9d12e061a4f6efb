/*
 * Fills IncomingCallActivity's incoming, themes and settings fields from three providers.
 * injectMembers fetches one value from each provider and assigns them in a fixed order. The static
 * inject methods let a caller set a single field. The activity instance must already exist before
 * these run, and the code here only writes its fields and never reads them.
 */
package ru.garsario.garsario.feature.calls.incoming;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;

public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<IncomingCalls> incomingProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<LocalSettings> settingsProvider;

  private IncomingCallActivity_MembersInjector(Provider<IncomingCalls> incomingProvider,
      Provider<ThemeController> themesProvider, Provider<LocalSettings> settingsProvider) {
    this.incomingProvider = incomingProvider;
    this.themesProvider = themesProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public void injectMembers(IncomingCallActivity instance) {
    // Each provider is queried on every injection, so a new activity receives whatever instance
    // the provider returns at that moment.
    injectIncoming(instance, incomingProvider.get());
    injectThemes(instance, themesProvider.get());
    injectSettings(instance, settingsProvider.get());
  }

  public static MembersInjector<IncomingCallActivity> create(
      Provider<IncomingCalls> incomingProvider, Provider<ThemeController> themesProvider,
      Provider<LocalSettings> settingsProvider) {
    return new IncomingCallActivity_MembersInjector(incomingProvider, themesProvider, settingsProvider);
  }

  /**
   * Plain field write, which requires the field to be visible from this package.
   */
  public static void injectIncoming(IncomingCallActivity instance, IncomingCalls incoming) {
    instance.incoming = incoming;
  }

  public static void injectThemes(IncomingCallActivity instance, ThemeController themes) {
    instance.themes = themes;
  }

  public static void injectSettings(IncomingCallActivity instance, LocalSettings settings) {
    instance.settings = settings;
  }
}
