/*
 * Builds SubgroupsViewModel instances from four dependency providers. create stores the providers
 * without resolving them, and each get() resolves all four and passes them to newInstance. Nothing
 * is resolved before get() is called.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;

/**
 * The four provider fields are fixed at construction and read only in get(), so one factory can
 * produce any number of view models.
 */
public final class SubgroupsViewModel_Factory implements Factory<SubgroupsViewModel> {
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  /**
   * Private, so create is the only way to obtain a factory from outside; no provider is checked
   * for null here.
   */
  private SubgroupsViewModel_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<AuthRepository> authProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.chatsProvider = chatsProvider;
    this.familiesProvider = familiesProvider;
    this.authProvider = authProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public SubgroupsViewModel get() {
    // Java evaluates arguments left to right, so the repositories are fetched before the
    // SavedStateHandle. Whether repeated calls share repository instances depends on each
    // provider's scope, not on this method.
    return newInstance(chatsProvider.get(), familiesProvider.get(), authProvider.get(), savedStateProvider.get());
  }

  public static SubgroupsViewModel_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<AuthRepository> authProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new SubgroupsViewModel_Factory(chatsProvider, familiesProvider, authProvider, savedStateProvider);
  }

  /**
   * Always invokes the constructor, so each call returns a fresh view model even when given the
   * same arguments.
   */
  public static SubgroupsViewModel newInstance(ChatListRepository chats, FamiliesRepository families,
      AuthRepository auth, SavedStateHandle savedState) {
    return new SubgroupsViewModel(chats, families, auth, savedState);
  }
}
