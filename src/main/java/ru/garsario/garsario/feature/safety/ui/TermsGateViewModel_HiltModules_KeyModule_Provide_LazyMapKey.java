/*
 * Text key for TermsGateViewModel's key-set entry. It must equal the binds entry's class-name
 * string.
 */
package ru.garsario.garsario.feature.safety.ui;

public final class TermsGateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TermsGateViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.safety.ui.TermsGateViewModel";
}
