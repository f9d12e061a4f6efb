/*
 * Registers StatusesViewModel with Hilt through two Dagger modules. BindsModule binds the instance
 * into the ViewModel map under its LazyClassKey, and KeyModule puts true under the same key into
 * the key-set map.
 */
package ru.garsario.garsario.feature.statuses.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StatusesViewModel_HiltModules {
  private StatusesViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(StatusesViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StatusesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(StatusesViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
