/*
 * Places FamilyModerationViewModel in Hilt's view-model multibindings. BindsModule binds the
 * instance into the ViewModel map and KeyModule adds a true flag to the key set, and both use the
 * class as the lazy key.
 */
package ru.garsario.garsario.feature.families.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FamilyModerationViewModel_HiltModules {
  private FamilyModerationViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the concrete class as ViewModel in the map keyed by class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(FamilyModerationViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FamilyModerationViewModel input);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FamilyModerationViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
