/*
 * Carries the AnnouncementsViewModel class name as a string key for its key-set entry, with
 * keepFieldType keeping a reference to the type.
 */
package ru.garsario.garsario.feature.announcements.ui;

public final class AnnouncementsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AnnouncementsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.announcements.ui.AnnouncementsViewModel";
}
