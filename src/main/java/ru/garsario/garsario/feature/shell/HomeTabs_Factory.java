/*
 * Creates HomeTabs, which needs no dependencies. create returns one shared factory held in a
 * nested holder class, which is loaded only on first use. get still builds a new HomeTabs on every
 * call.
 */
package ru.garsario.garsario.feature.shell;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class HomeTabs_Factory implements Factory<HomeTabs> {
  @Override
  public HomeTabs get() {
    return newInstance();
  }

  public static HomeTabs_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HomeTabs newInstance() {
    return new HomeTabs();
  }

  private static final class InstanceHolder {
    static final HomeTabs_Factory INSTANCE = new HomeTabs_Factory();
  }
}
