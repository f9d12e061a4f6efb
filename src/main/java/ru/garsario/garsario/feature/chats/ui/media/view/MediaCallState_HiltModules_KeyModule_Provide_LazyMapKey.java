/*
 * Records MediaCallState's class name as the lazy map key of the key-set entry.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

public final class MediaCallState_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.media.view.MediaCallState";

  static MediaCallState keepFieldType;
}
