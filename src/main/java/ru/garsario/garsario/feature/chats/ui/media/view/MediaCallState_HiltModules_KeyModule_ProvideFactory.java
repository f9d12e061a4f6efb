/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean>. create() hands out one shared instance,
 * and get() boxes the boolean that provide() returns.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import dagger.internal.Factory;

@SuppressWarnings({
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MediaCallState_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MediaCallState_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MediaCallState_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The holder class is initialized on the first create() call, so JVM class-initialization
     * rules build this instance once and lazily.
     */
    static final MediaCallState_HiltModules_KeyModule_ProvideFactory INSTANCE = new MediaCallState_HiltModules_KeyModule_ProvideFactory();
  }
}
