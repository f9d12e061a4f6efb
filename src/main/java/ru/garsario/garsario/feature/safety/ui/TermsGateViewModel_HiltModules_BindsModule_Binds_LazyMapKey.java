/*
 * Holds TermsGateViewModel's full class name as the text key for its binds map entry.
 */
package ru.garsario.garsario.feature.safety.ui;

public final class TermsGateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TermsGateViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.safety.ui.TermsGateViewModel";
}
