/*
 * Supplies the StoreUpdater built by StoreUpdaterModule.INSTANCE, with checkNotNullFromProvides
 * rejecting a null result.
 */
package ru.garsario.garsario.core.update;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StoreUpdaterModule_StoreUpdaterFactory implements Factory<StoreUpdater> {
  @Override
  public StoreUpdater get() {
    return storeUpdater();
  }

  public static StoreUpdaterModule_StoreUpdaterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StoreUpdater storeUpdater() {
    return Preconditions.checkNotNullFromProvides(StoreUpdaterModule.INSTANCE.storeUpdater());
  }

  /**
   * The single factory is built on the first create() call and shared by every caller.
   */
  private static final class InstanceHolder {
    static final StoreUpdaterModule_StoreUpdaterFactory INSTANCE = new StoreUpdaterModule_StoreUpdaterFactory();
  }
}
