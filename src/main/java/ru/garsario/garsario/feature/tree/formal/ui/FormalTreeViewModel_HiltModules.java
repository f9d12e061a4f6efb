/*
 * Registers FormalTreeViewModel for Hilt's view-model lookup. BindsModule puts the view model into
 * the ViewModel binding map, and KeyModule puts an entry into the key set. Both use the same class
 * key.
 */
package ru.garsario.garsario.feature.tree.formal.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FormalTreeViewModel_HiltModules {
  private FormalTreeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FormalTreeViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FormalTreeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FormalTreeViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value only marks that the key is present; the key itself carries the information.
      return true;
    }
  }
}
