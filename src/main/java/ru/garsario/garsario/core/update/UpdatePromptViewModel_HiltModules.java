/*
 * Registers UpdatePromptViewModel with Hilt's view-model lookup through two Dagger modules.
 * KeyModule adds the class to the key set, and BindsModule maps the same class key to the view
 * model as a ViewModel.
 */
package ru.garsario.garsario.core.update;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UpdatePromptViewModel_HiltModules {
  private UpdatePromptViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UpdatePromptViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value only marks the key as present.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UpdatePromptViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(UpdatePromptViewModel vm);
  }
}
