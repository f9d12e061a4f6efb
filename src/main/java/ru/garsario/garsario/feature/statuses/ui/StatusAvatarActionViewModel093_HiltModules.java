/*
 * Registers StatusAvatarActionViewModel093 with Hilt through two Dagger modules. BindsModule maps
 * the view model as a ViewModel under its class key, and KeyModule maps a true flag under the same
 * key into the key set. Both keys are LazyClassKey entries.
 */
package ru.garsario.garsario.feature.statuses.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StatusAvatarActionViewModel093_HiltModules {
  private StatusAvatarActionViewModel093_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(StatusAvatarActionViewModel093.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StatusAvatarActionViewModel093 vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(StatusAvatarActionViewModel093.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
