/*
 * Registers RelativesTreeViewModel for Hilt's view-model lookup. BindsModule puts the view model
 * into the ViewModel binding map under its class key, and KeyModule adds that same class key to
 * the key set, so the two entries match.
 */
package ru.garsario.garsario.feature.tree.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RelativesTreeViewModel_HiltModules {
  private RelativesTreeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RelativesTreeViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RelativesTreeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RelativesTreeViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence counts; true is just the value stored with it.
      return true;
    }
  }
}
