/*
 * Registers TermsGateViewModel with Hilt's view model maps. BindsModule maps the class key to the
 * injected instance, and KeyModule adds the same key to the key set.
 */
package ru.garsario.garsario.feature.safety.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TermsGateViewModel_HiltModules {
  private TermsGateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TermsGateViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TermsGateViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TermsGateViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // A fixed placeholder value; the entry exists to record the key, so this is never false.
      return true;
    }
  }
}
