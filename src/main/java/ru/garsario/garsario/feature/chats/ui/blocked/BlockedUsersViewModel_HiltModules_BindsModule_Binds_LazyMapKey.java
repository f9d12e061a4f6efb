/*
 * Supplies the fully qualified class name used as the lazy string map key for
 * BlockedUsersViewModel's BindsModule entry.
 */
package ru.garsario.garsario.feature.chats.ui.blocked;

public final class BlockedUsersViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static BlockedUsersViewModel keepFieldType;

  public static String lazyClassKeyName =
      "ru.garsario.garsario.feature.chats.ui.blocked.BlockedUsersViewModel";
}
