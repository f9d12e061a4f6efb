/*
 * Holds the fully qualified class name used as the lazy map key for the BindsModule binding.
 */
package ru.garsario.garsario.ui.wallpaper;

public final class ChatWallpaperViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel";

  static ChatWallpaperViewModel keepFieldType;
}
