/*
 * Builds FormalTreeViewModel objects from three providers: a SavedStateHandle, the formal tree
 * repository and the app settings repository. create stores the providers, and each get call reads
 * all three and passes them to newInstance, which runs the view model constructor. Each call
 * therefore returns a fresh view model.
 */
package ru.garsario.garsario.feature.tree.formal.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository;

public final class FormalTreeViewModel_Factory implements Factory<FormalTreeViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FormalTreeRepository> repoProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private FormalTreeViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FormalTreeRepository> repoProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public FormalTreeViewModel get() {
    // The saved-state provider is read again on every call, so the handle each view model receives
    // is whatever that provider returns at the moment of construction.
    return newInstance(savedStateProvider.get(), repoProvider.get(), settingsProvider.get());
  }

  public static FormalTreeViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<FormalTreeRepository> repoProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    return new FormalTreeViewModel_Factory(savedStateProvider, repoProvider, settingsProvider);
  }

  /**
   * Static entry point that skips the providers entirely. The arguments go to the constructor in
   * the same order.
   */
  public static FormalTreeViewModel newInstance(SavedStateHandle savedState,
      FormalTreeRepository repo, AppSettingsRepository settings) {
    return new FormalTreeViewModel(savedState, repo, settings);
  }
}
