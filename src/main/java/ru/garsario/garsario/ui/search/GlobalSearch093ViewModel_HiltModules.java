/*
 * Registers GlobalSearch093ViewModel in Hilt's view model map in two halves. BindsModule maps the
 * view model's class key to the view model itself. KeyModule maps the same class key to true in
 * the key set that Hilt checks.
 */
package ru.garsario.garsario.ui.search;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GlobalSearch093ViewModel_HiltModules {
  private GlobalSearch093ViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GlobalSearch093ViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(GlobalSearch093ViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GlobalSearch093ViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean value has no meaning of its own; what matters is that an entry exists under
      // this class key.
      return true;
    }
  }
}
