/*
 * Names ReportViewModel as a string for its lazy map key, and the typed field keeps a reference to
 * the class.
 */
package ru.garsario.garsario.feature.safety.ui;

public final class ReportViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ReportViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.safety.ui.ReportViewModel";
}
