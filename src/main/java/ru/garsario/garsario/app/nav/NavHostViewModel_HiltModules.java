/*
 * Registers NavHostViewModel in Hilt's view-model maps in two halves. BindsModule maps the class
 * key to the view model binding itself. KeyModule adds the same key to the key set with a constant
 * value. Both use LazyClassKey, so the key is recorded by class name.
 */
package ru.garsario.garsario.app.nav;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NavHostViewModel_HiltModules {
  // Private constructor; the outer class only groups the two nested modules.
  private NavHostViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NavHostViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NavHostViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NavHostViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is a constant; the entry's key is what places NavHostViewModel in the key set.
      return true;
    }
  }
}
