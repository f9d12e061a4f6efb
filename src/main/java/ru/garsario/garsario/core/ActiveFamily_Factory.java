/*
 * Factory for ActiveFamily with no dependencies. create always returns the single factory kept in
 * InstanceHolder, while get builds a fresh ActiveFamily on every call by way of newInstance.
 */
package ru.garsario.garsario.core;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ActiveFamily_Factory implements Factory<ActiveFamily> {
  @Override
  public ActiveFamily get() {
    return newInstance();
  }

  public static ActiveFamily_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ActiveFamily newInstance() {
    return new ActiveFamily();
  }

  private static final class InstanceHolder {
    static final ActiveFamily_Factory INSTANCE = new ActiveFamily_Factory();
  }
}
