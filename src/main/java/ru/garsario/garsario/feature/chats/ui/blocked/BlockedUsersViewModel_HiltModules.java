/*
 * Registers BlockedUsersViewModel with Hilt through two Dagger modules that share one lazy class
 * key. BindsModule puts the injected instance into the HiltViewModelMap. KeyModule adds the same
 * key to the key set, which lets Hilt's view-model factory recognise the class.
 */
package ru.garsario.garsario.feature.chats.ui.blocked;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BlockedUsersViewModel_HiltModules {
  private BlockedUsersViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BlockedUsersViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(BlockedUsersViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BlockedUsersViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the map key carries meaning here, and the boolean is a fixed presence marker.
      return true;
    }
  }
}
