/*
 * Names ShareViewModel by its qualified class name for the KeyModule map key.
 */
package ru.garsario.garsario.feature.share;

public final class ShareViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ShareViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.share.ShareViewModel";
}
