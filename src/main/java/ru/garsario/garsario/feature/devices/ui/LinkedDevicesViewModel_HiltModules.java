/*
 * Registers LinkedDevicesViewModel with Hilt's view-model lookup through two Dagger modules, both
 * keyed lazily by the same class.
 */
package ru.garsario.garsario.feature.devices.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LinkedDevicesViewModel_HiltModules {
  private LinkedDevicesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the view model into the Hilt view-model map under its class key, so it can be looked up
     * and created by class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LinkedDevicesViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LinkedDevicesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the class to Hilt's key set of view models; the value true only marks membership.
     */
    @Provides
    @IntoMap
    @LazyClassKey(LinkedDevicesViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
