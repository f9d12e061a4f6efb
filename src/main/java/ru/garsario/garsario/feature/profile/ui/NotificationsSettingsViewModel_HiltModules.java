/*
 * Registers NotificationsSettingsViewModel in Hilt's view-model map through two Dagger modules.
 * BindsModule maps the class key to the constructed view model, typed as ViewModel. KeyModule adds
 * the same class key to Hilt's key set with the constant value true, so both must name the same
 * class.
 */
package ru.garsario.garsario.feature.profile.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NotificationsSettingsViewModel_HiltModules {
  private NotificationsSettingsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NotificationsSettingsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NotificationsSettingsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NotificationsSettingsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
