/*
 * Holds EventsArchiveViewModel's fully qualified name as the string for the key module's lazy
 * class key.
 */
package ru.garsario.garsario.feature.events.ui;

public final class EventsArchiveViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static EventsArchiveViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.events.ui.EventsArchiveViewModel";
}
