/*
 * Stores PollArchiveViewModel's full class name as a string key; keepFieldType only names the
 * type.
 */
package ru.garsario.garsario.feature.voting.ui;

public final class PollArchiveViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.voting.ui.PollArchiveViewModel";

  static PollArchiveViewModel keepFieldType;
}
