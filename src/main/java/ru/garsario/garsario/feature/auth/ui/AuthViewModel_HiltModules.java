/*
 * Registers AuthViewModel with Hilt's view-model lookup through two modules. BindsModule maps the
 * AuthViewModel class key to the instance as a ViewModel, and KeyModule records the same key in
 * the key set. Both use LazyClassKey, so the key is held as a class-name string.
 */
package ru.garsario.garsario.feature.auth.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AuthViewModel_HiltModules {
  private AuthViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AuthViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AuthViewModel viewModel);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AuthViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key matters in the key-set map, and true is the constant value stored against it.
      return true;
    }
  }
}
