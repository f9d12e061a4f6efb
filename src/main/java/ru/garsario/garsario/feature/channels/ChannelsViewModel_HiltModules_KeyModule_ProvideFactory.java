/*
 * Supplies the constant true that marks ChannelsViewModel in Hilt's view-model key set by
 * delegating to ChannelsViewModel_HiltModules.KeyModule.provide(). The factory keeps no state, so
 * create() hands out one shared instance, and get() boxes the primitive result into a Boolean.
 */
package ru.garsario.garsario.feature.channels;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChannelsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChannelsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is loaded only on first access, so the single instance is created lazily
    // and once, and class initialisation keeps that step thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChannelsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ChannelsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChannelsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
