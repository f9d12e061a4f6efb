/*
 * Shares one factory for the AnnouncementsViewModel key-set flag. create hands out an instance
 * held in a nested class, initialised on first use. get and provide both return the constant true
 * from KeyModule.provide.
 */
package ru.garsario.garsario.feature.announcements.ui;

import dagger.internal.Factory;

public final class AnnouncementsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AnnouncementsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AnnouncementsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AnnouncementsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AnnouncementsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
