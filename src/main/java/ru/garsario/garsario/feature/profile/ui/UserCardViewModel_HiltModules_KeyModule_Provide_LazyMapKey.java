package ru.garsario.garsario.feature.profile.ui;

/**
 * Keeps the class name used as the lazy class key for {@link UserCardViewModel}.
 */
public final class UserCardViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static UserCardViewModel keepFieldType;

  /**
   * Must equal the name held by the BindsModule key holder.
   */
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.profile.ui.UserCardViewModel";
}
