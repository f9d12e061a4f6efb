/*
 * Holds the lazy map key's class name as text, beside a static field typed to that class.
 */
package ru.garsario.garsario.feature.feed.ui;

public final class FeedViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FeedViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.feed.ui.FeedViewModel";
}
