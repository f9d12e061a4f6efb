/*
 * Holds the same fully qualified RecordVideoViewModel name for the KeyModule entry, so both map
 * keys match.
 */
package ru.garsario.garsario.feature.statuses.ui.record;

public final class RecordVideoViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static RecordVideoViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.statuses.ui.record.RecordVideoViewModel";
}
