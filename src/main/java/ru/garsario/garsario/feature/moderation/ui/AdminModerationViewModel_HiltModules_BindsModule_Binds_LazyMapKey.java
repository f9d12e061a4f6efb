/*
 * Holds AdminModerationViewModel's fully qualified class name for the lazy class key, together
 * with a static field declared of that type.
 */
package ru.garsario.garsario.feature.moderation.ui;

public final class AdminModerationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AdminModerationViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.moderation.ui.AdminModerationViewModel";
}
