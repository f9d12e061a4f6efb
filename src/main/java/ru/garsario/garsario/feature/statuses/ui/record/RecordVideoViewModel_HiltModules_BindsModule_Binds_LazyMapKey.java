/*
 * Holds the fully qualified name of RecordVideoViewModel as a string, used as the lazy class key
 * for the BindsModule map entry.
 */
package ru.garsario.garsario.feature.statuses.ui.record;

public final class RecordVideoViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RecordVideoViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.statuses.ui.record.RecordVideoViewModel";
}
