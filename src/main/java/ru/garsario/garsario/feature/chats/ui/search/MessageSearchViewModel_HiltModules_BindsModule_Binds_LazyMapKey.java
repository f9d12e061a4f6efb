/*
 * Stores the class name that acts as the lazy map key for the binds entry, plus a field typed as
 * MessageSearchViewModel that keeps that class referenced.
 */
package ru.garsario.garsario.feature.chats.ui.search;

public final class MessageSearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MessageSearchViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.search.MessageSearchViewModel";
}
