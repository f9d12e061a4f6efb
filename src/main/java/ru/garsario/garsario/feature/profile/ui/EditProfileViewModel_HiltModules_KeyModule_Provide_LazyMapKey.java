/*
 * Holds EditProfileViewModel's fully qualified class name for the key-set map key, with a static
 * field of that type.
 */
package ru.garsario.garsario.feature.profile.ui;

public final class EditProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static EditProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.profile.ui.EditProfileViewModel";
}
