/*
 * Holds AdminModerationViewModel's fully qualified class name for the key-set map key, with a
 * static field of that type.
 */
package ru.garsario.garsario.feature.moderation.ui;

public final class AdminModerationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AdminModerationViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.moderation.ui.AdminModerationViewModel";
}
