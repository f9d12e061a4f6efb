/*
 * Records EventsViewModel's fully qualified name as the string key for its lazy map entry.
 */
package ru.garsario.garsario.feature.events.ui;

public final class EventsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static EventsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.events.ui.EventsViewModel";
}
