/*
 * Supplies the application CoroutineScope from CoroutinesModule. create always returns one shared
 * factory object, and get delegates to the static provideApplicationScope, which calls the module
 * method and rejects a null result.
 */
package ru.garsario.garsario.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class CoroutinesModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideApplicationScope();
  }

  public static CoroutinesModule_ProvideApplicationScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideApplicationScope() {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers never receive a null scope.
    return Preconditions.checkNotNullFromProvides(CoroutinesModule.INSTANCE.provideApplicationScope());
  }

  /**
   * The holder class creates the shared factory the first time create touches it, and JVM class
   * initialization makes that one-time creation thread-safe.
   */
  private static final class InstanceHolder {
    static final CoroutinesModule_ProvideApplicationScopeFactory INSTANCE = new CoroutinesModule_ProvideApplicationScopeFactory();
  }
}
