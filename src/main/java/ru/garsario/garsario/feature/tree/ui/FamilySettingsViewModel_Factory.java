/*
 * Builds FamilySettingsViewModel objects from providers of a SavedStateHandle, the KinRepository
 * and an Android Context. create stores the three providers, and each get call reads them in that
 * order and passes the values to newInstance, which calls the view model constructor. Every call
 * therefore yields a new view model.
 */
package ru.garsario.garsario.feature.tree.ui;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.tree.family.data.KinRepository;

public final class FamilySettingsViewModel_Factory implements Factory<FamilySettingsViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<KinRepository> repoProvider;

  private final Provider<Context> contextProvider;

  private FamilySettingsViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<KinRepository> repoProvider, Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repoProvider = repoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public FamilySettingsViewModel get() {
    // Nothing is cached, so a second get call asks all three providers again.
    return newInstance(savedStateHandleProvider.get(), repoProvider.get(), contextProvider.get());
  }

  public static FamilySettingsViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<KinRepository> repoProvider,
      Provider<Context> contextProvider) {
    return new FamilySettingsViewModel_Factory(savedStateHandleProvider, repoProvider, contextProvider);
  }

  /**
   * Lets callers pass the handle, repository and context directly, bypassing the providers, in the
   * same order the constructor takes them.
   */
  public static FamilySettingsViewModel newInstance(SavedStateHandle savedStateHandle,
      KinRepository repo, Context context) {
    return new FamilySettingsViewModel(savedStateHandle, repo, context);
  }
}
