/*
 * Holds the class name that keys KeyModule's key-set entry, matching the name used for the
 * BindsModule binding.
 */
package ru.garsario.garsario.ui.wallpaper;

public final class ChatWallpaperViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel";

  static ChatWallpaperViewModel keepFieldType;
}
