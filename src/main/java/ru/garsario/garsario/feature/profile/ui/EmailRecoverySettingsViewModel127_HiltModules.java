/*
 * Registers EmailRecoverySettingsViewModel127 in Hilt's view-model map through two Dagger modules.
 * BindsModule maps the class key to the constructed view model, typed as ViewModel. KeyModule adds
 * the same class key to Hilt's key set, always with the value true.
 */
package ru.garsario.garsario.feature.profile.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EmailRecoverySettingsViewModel127_HiltModules {
  private EmailRecoverySettingsViewModel127_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(EmailRecoverySettingsViewModel127.class)
    @HiltViewModelMap
    public abstract ViewModel binds(EmailRecoverySettingsViewModel127 vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(EmailRecoverySettingsViewModel127.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
