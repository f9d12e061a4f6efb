/*
 * Registers RootViewModel with Hilt's view-model lookup through two Dagger modules. BindsModule
 * puts the instance into the view-model map under the RootViewModel class key. KeyModule adds the
 * same key to the key set with the value true.
 */
package ru.garsario.garsario.app;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RootViewModel_HiltModules {
  /**
   * Holder for the two nested modules only; the private constructor stops it from being
   * instantiated.
   */
  private RootViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RootViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RootViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RootViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Returns a constant; what this entry contributes is the RootViewModel.class key it is
      // stored under.
      return true;
    }
  }
}
