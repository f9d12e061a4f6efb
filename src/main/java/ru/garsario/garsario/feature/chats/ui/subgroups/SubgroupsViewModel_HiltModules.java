/*
 * Registers SubgroupsViewModel with Hilt's view-model lookup through two modules that use the same
 * class key: one maps the key to the instance, the other marks the key as present.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SubgroupsViewModel_HiltModules {
  private SubgroupsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SubgroupsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SubgroupsViewModel vm);
  }

  /**
   * Adds the same class key to the key set so the view model is recognised as injectable.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SubgroupsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only presence of the key matters; the value is a constant.
      return true;
    }
  }
}
