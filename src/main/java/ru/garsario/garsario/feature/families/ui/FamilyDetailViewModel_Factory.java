/*
 * Assembles FamilyDetailViewModel from five providers: a SavedStateHandle, the families
 * repository, the chat-list repository, the auth repository and a CrestImagePreparer. create()
 * stores the providers without resolving them. Each get() resolves all five in constructor order
 * and passes them to newInstance.
 */
package ru.garsario.garsario.feature.families.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;

public final class FamilyDetailViewModel_Factory implements Factory<FamilyDetailViewModel> {
  /**
   * Supplies the SavedStateHandle for the view model being built, and like the other providers it
   * is resolved on each get().
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FamiliesRepository> repoProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CrestImagePreparer> crestProvider;

  private FamilyDetailViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FamiliesRepository> repoProvider, Provider<ChatListRepository> chatsProvider,
      Provider<AuthRepository> authProvider, Provider<CrestImagePreparer> crestProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
    this.chatsProvider = chatsProvider;
    this.authProvider = authProvider;
    this.crestProvider = crestProvider;
  }

  @Override
  public FamilyDetailViewModel get() {
    // Every call builds a new view model and resolves each provider again, so no dependency is
    // cached here.
    return newInstance(savedStateProvider.get(), repoProvider.get(), chatsProvider.get(), authProvider.get(), crestProvider.get());
  }

  public static FamilyDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider, Provider<FamiliesRepository> repoProvider,
      Provider<ChatListRepository> chatsProvider, Provider<AuthRepository> authProvider,
      Provider<CrestImagePreparer> crestProvider) {
    return new FamilyDetailViewModel_Factory(savedStateProvider, repoProvider, chatsProvider, authProvider, crestProvider);
  }

  /**
   * Constructs the view model directly from resolved values in the same five-argument order, for
   * callers that skip the providers.
   */
  public static FamilyDetailViewModel newInstance(SavedStateHandle savedState,
      FamiliesRepository repo, ChatListRepository chats, AuthRepository auth,
      CrestImagePreparer crest) {
    return new FamilyDetailViewModel(savedState, repo, chats, auth, crest);
  }
}
