/*
 * Holds ReportViewModel's full class name as the text key for its key-set map entry.
 */
package ru.garsario.garsario.feature.safety.ui;

public final class ReportViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ReportViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.safety.ui.ReportViewModel";
}
