/*
 * Supplies the class name string that serves as the lazy map key for BlockedUsersViewModel's
 * KeyModule entry.
 */
package ru.garsario.garsario.feature.chats.ui.blocked;

public final class BlockedUsersViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static BlockedUsersViewModel keepFieldType;

  public static String lazyClassKeyName =
      "ru.garsario.garsario.feature.chats.ui.blocked.BlockedUsersViewModel";
}
