/*
 * Supplies the constant true that marks CallScreenshotModel in Hilt's view-model key set by
 * delegating to CallScreenshotModel_HiltModules.KeyModule.provide(). The factory keeps no state,
 * so create() hands out one shared instance, and get() boxes the primitive result into a Boolean.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CallScreenshotModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallScreenshotModel_HiltModules_KeyModule_ProvideFactory create() {
    // The instance lives in a nested holder class, so it is built once, when create() is first
    // called, and class initialisation makes that single build thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallScreenshotModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CallScreenshotModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallScreenshotModel_HiltModules_KeyModule_ProvideFactory();
  }
}
