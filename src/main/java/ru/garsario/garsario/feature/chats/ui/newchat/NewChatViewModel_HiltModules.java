/*
 * Declares two modules that register NewChatViewModel, under its class key, in the view model map
 * and in the key set.
 */
package ru.garsario.garsario.feature.chats.ui.newchat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NewChatViewModel_HiltModules {
  /**
   * Never instantiated; the class only groups the two nested modules.
   */
  private NewChatViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the injected NewChatViewModel to the view model map as a ViewModel, keyed lazily by its
     * class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(NewChatViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NewChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The key set entry only marks NewChatViewModel as present under that key; the returned true
     * carries no other information.
     */
    @Provides
    @IntoMap
    @LazyClassKey(NewChatViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
