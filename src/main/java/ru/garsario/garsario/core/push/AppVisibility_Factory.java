/*
 * Produces AppVisibility objects, which need no dependencies. create hands out one shared factory,
 * and get calls the no-argument constructor.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.Factory;

public final class AppVisibility_Factory implements Factory<AppVisibility> {
  @Override
  public AppVisibility get() {
    return newInstance();
  }

  public static AppVisibility_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppVisibility newInstance() {
    // A new AppVisibility is created on every call, even though the factory object itself is
    // shared.
    return new AppVisibility();
  }

  private static final class InstanceHolder {
    static final AppVisibility_Factory INSTANCE = new AppVisibility_Factory();
  }
}
