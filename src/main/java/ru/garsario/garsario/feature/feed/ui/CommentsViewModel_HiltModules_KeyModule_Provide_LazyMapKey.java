/*
 * Holds the lazy map key's class name as text, beside a static field typed to that class.
 */
package ru.garsario.garsario.feature.feed.ui;

public final class CommentsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CommentsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.feed.ui.CommentsViewModel";
}
