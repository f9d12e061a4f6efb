/*
 * Registers CallNoticesViewModel with Hilt's view model maps. BindsModule places the view model
 * into the ViewModel map under its class key, and KeyModule adds that same class key to the key
 * set.
 */
package ru.garsario.garsario.feature.calls.screen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallNoticesViewModel_HiltModules {
  private CallNoticesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallNoticesViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CallNoticesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallNoticesViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is a fixed true; the entry exists only to place this class key in the key set.
      return true;
    }
  }
}
