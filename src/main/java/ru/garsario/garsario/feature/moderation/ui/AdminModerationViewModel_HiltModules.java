/*
 * Registers AdminModerationViewModel in Hilt's view-model map through two Dagger modules.
 * BindsModule maps the class key to the constructed view model, typed as ViewModel. KeyModule adds
 * the same class key to Hilt's key set with the constant value true. Both modules must use the
 * same key.
 */
package ru.garsario.garsario.feature.moderation.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdminModerationViewModel_HiltModules {
  private AdminModerationViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AdminModerationViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AdminModerationViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AdminModerationViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
