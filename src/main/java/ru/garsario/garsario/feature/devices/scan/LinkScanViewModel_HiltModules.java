/*
 * Registers LinkScanViewModel with Hilt's view-model lookup. BindsModule maps its class-name key
 * to the instance typed as ViewModel. KeyModule adds the same key with true to the key-set map.
 */
package ru.garsario.garsario.feature.devices.scan;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LinkScanViewModel_HiltModules {
  private LinkScanViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LinkScanViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LinkScanViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LinkScanViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The key set only needs the key to be present, so the value is always true.
      return true;
    }
  }
}
