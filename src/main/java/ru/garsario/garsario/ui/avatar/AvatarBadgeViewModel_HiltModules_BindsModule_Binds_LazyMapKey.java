/*
 * Holds the view model's class name as the lazy key for the BindsModule map entry.
 */
package ru.garsario.garsario.ui.avatar;

public final class AvatarBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.ui.avatar.AvatarBadgeViewModel";

  static AvatarBadgeViewModel keepFieldType;
}
