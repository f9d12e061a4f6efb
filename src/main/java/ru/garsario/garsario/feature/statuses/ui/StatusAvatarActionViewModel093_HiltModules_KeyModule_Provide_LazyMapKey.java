/*
 * Gives the class-name string used as the lazy map key for KeyModule's key-set entry.
 */
package ru.garsario.garsario.feature.statuses.ui;

public final class StatusAvatarActionViewModel093_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.statuses.ui.StatusAvatarActionViewModel093";

  static StatusAvatarActionViewModel093 keepFieldType;
}
