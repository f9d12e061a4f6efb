/*
 * Registers ChatWallpaperViewModel with Hilt's view-model maps. BindsModule maps its class key to
 * the injected instance as a ViewModel, and KeyModule adds the same key with the value true.
 */
package ru.garsario.garsario.ui.wallpaper;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatWallpaperViewModel_HiltModules {
  private ChatWallpaperViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the injected view model into the map as a ViewModel. Both modules must use the same
     * LazyClassKey so the two entries line up.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ChatWallpaperViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ChatWallpaperViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatWallpaperViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence in the key set matters, so the value is always true.
      return true;
    }
  }
}
