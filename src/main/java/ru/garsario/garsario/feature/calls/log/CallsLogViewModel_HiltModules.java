/*
 * Registers CallsLogViewModel with Hilt's view model maps. BindsModule puts the view model into
 * the ViewModel map under its class key, and KeyModule adds the same class key to the key set.
 */
package ru.garsario.garsario.feature.calls.log;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallsLogViewModel_HiltModules {
  private CallsLogViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallsLogViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CallsLogViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallsLogViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is a fixed true; the entry exists only to place this class key in the key set.
      return true;
    }
  }
}
