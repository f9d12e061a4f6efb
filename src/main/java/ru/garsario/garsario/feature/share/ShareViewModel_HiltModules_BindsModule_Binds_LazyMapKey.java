/*
 * Names ShareViewModel by its qualified class name for the BindsModule map key.
 */
package ru.garsario.garsario.feature.share;

public final class ShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ShareViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.share.ShareViewModel";
}
