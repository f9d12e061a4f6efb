/*
 * Builds FamilyModerationViewModel from a SavedStateHandle, a FamiliesRepository and a
 * FormalTreeRepository, each held as a provider. create() stores the providers, and get() resolves
 * all three before constructing the view model through newInstance.
 */
package ru.garsario.garsario.feature.families.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository;

public final class FamilyModerationViewModel_Factory implements Factory<FamilyModerationViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<FormalTreeRepository> treeProvider;

  private FamilyModerationViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<FormalTreeRepository> treeProvider) {
    this.savedStateProvider = savedStateProvider;
    this.familiesProvider = familiesProvider;
    this.treeProvider = treeProvider;
  }

  @Override
  public FamilyModerationViewModel get() {
    // Providers are read in constructor order, and each call returns a separate view model.
    return newInstance(savedStateProvider.get(), familiesProvider.get(), treeProvider.get());
  }

  public static FamilyModerationViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<FormalTreeRepository> treeProvider) {
    return new FamilyModerationViewModel_Factory(savedStateProvider, familiesProvider, treeProvider);
  }

  /**
   * Takes values that are already resolved, performs no checks and simply calls the constructor.
   */
  public static FamilyModerationViewModel newInstance(SavedStateHandle savedState,
      FamiliesRepository families, FormalTreeRepository tree) {
    return new FamilyModerationViewModel(savedState, families, tree);
  }
}
