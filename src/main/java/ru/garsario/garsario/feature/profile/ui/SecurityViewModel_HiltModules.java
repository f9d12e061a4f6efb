/*
 * Puts SecurityViewModel into Hilt's view model map through a binding from the concrete class to
 * ViewModel. It also marks its class key in the Hilt view model key set.
 */
package ru.garsario.garsario.feature.profile.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SecurityViewModel_HiltModules {
  private SecurityViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SecurityViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SecurityViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SecurityViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Always true; the key set records the entry's presence under the class key.
      return true;
    }
  }
}
