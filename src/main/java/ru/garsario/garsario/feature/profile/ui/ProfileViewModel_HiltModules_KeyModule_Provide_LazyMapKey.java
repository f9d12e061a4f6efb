package ru.garsario.garsario.feature.profile.ui;

/**
 * Keeps the class name used as the lazy class key for {@link ProfileViewModel}.
 */
public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileViewModel keepFieldType;

  /**
   * Must equal the name held by the BindsModule key holder.
   */
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.profile.ui.ProfileViewModel";
}
