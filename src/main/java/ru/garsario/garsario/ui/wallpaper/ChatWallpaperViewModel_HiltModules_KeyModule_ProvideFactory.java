/*
 * Supplies KeyModule's key-set entry for ChatWallpaperViewModel. get() boxes the result of
 * provide() into a Boolean, and provide() delegates to KeyModule.provide().
 */
package ru.garsario.garsario.ui.wallpaper;

import dagger.internal.Factory;

public final class ChatWallpaperViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatWallpaperViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatWallpaperViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The single stateless instance is created when create() first touches this holder class, and
   * class initialization makes that thread-safe.
   */
  private static final class InstanceHolder {
    static final ChatWallpaperViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatWallpaperViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
