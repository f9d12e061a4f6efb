/*
 * Registers CallDiagnosticsViewModel with Hilt's view model maps. BindsModule puts the injected
 * instance under its class key, and KeyModule puts the same key in the key set.
 */
package ru.garsario.garsario.feature.settings.diagnostics;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallDiagnosticsViewModel_HiltModules {
  private CallDiagnosticsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallDiagnosticsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CallDiagnosticsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallDiagnosticsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // A constant value; the entry exists to record the key, so the boolean itself is never
      // false.
      return true;
    }
  }
}
