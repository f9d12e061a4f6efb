/*
 * Registers MediaCallState in Hilt's ViewModel maps through two Dagger modules. One binds the
 * class as a ViewModel map entry, and the other adds its key to the key set.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MediaCallState_HiltModules {
  private MediaCallState_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MediaCallState.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MediaCallState vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MediaCallState.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean value carries no data. The map key MediaCallState.class is what records the
      // ViewModel in the key set.
      return true;
    }
  }
}
