/*
 * Pairs the lazy map key's class name as a string with a static field typed to that class.
 */
package ru.garsario.garsario.feature.feed.ui;

public final class CreatePostViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CreatePostViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.feed.ui.CreatePostViewModel";
}
