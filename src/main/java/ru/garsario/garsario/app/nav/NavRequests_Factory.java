/*
 * Factory for NavRequests with no dependencies. create always returns the one shared factory held
 * in InstanceHolder, while get makes a new NavRequests on each call through newInstance.
 */
package ru.garsario.garsario.app.nav;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NavRequests_Factory implements Factory<NavRequests> {
  @Override
  public NavRequests get() {
    return newInstance();
  }

  public static NavRequests_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NavRequests newInstance() {
    return new NavRequests();
  }

  private static final class InstanceHolder {
    static final NavRequests_Factory INSTANCE = new NavRequests_Factory();
  }
}
