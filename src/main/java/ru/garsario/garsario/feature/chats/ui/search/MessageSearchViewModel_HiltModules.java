/*
 * Declares two modules that register MessageSearchViewModel, keyed by its class, in the view model
 * map and in the key set.
 */
package ru.garsario.garsario.feature.chats.ui.search;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MessageSearchViewModel_HiltModules {
  /**
   * Never instantiated; the class only groups the two nested modules.
   */
  private MessageSearchViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the injected MessageSearchViewModel to the view model map as a ViewModel, keyed lazily
     * by its class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MessageSearchViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MessageSearchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The key set entry only records that MessageSearchViewModel has a binding; the value true
     * carries no further information.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MessageSearchViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
