/*
 * Registers PasswordRecoveryViewModel127 with Hilt's view-model lookup in the same way as
 * AuthViewModel. BindsModule binds the instance into the ViewModel map under its lazy class key,
 * and KeyModule adds that key to the key set.
 */
package ru.garsario.garsario.feature.auth.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PasswordRecoveryViewModel127_HiltModules {
  private PasswordRecoveryViewModel127_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PasswordRecoveryViewModel127.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PasswordRecoveryViewModel127 viewModel);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PasswordRecoveryViewModel127.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant true only fills the map value, because the key set records the class key
      // itself.
      return true;
    }
  }
}
