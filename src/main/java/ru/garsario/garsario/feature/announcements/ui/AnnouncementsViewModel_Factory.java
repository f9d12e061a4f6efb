/*
 * Creates AnnouncementsViewModel objects from six dependencies: the announcements, reads, auth,
 * families and chat-list repositories, plus ActiveFamily. The static create captures the providers
 * in a new factory. get then resolves each provider once per call and forwards the results to
 * newInstance, which invokes the constructor.
 */
package ru.garsario.garsario.feature.announcements.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.announcements.data.AnnouncementsRepository;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;

public final class AnnouncementsViewModel_Factory implements Factory<AnnouncementsViewModel> {
  private final Provider<AnnouncementsRepository> repoProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<ChatListRepository> chatsProvider;

  /**
   * Private, so create is the only way to wire the six providers into a factory.
   */
  private AnnouncementsViewModel_Factory(Provider<AnnouncementsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<ActiveFamily> activeFamilyProvider,
      Provider<AuthRepository> authProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<ChatListRepository> chatsProvider) {
    this.repoProvider = repoProvider;
    this.readsProvider = readsProvider;
    this.activeFamilyProvider = activeFamilyProvider;
    this.authProvider = authProvider;
    this.familiesProvider = familiesProvider;
    this.chatsProvider = chatsProvider;
  }

  @Override
  public AnnouncementsViewModel get() {
    // Resolution order follows the constructor parameters: repo, reads, activeFamily, auth,
    // families, chats. Each call builds a new view model, and the factory keeps no reference to
    // it.
    return newInstance(repoProvider.get(), readsProvider.get(), activeFamilyProvider.get(), authProvider.get(), familiesProvider.get(), chatsProvider.get());
  }

  public static AnnouncementsViewModel_Factory create(
      Provider<AnnouncementsRepository> repoProvider, Provider<ReadsRepository> readsProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<AuthRepository> authProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<ChatListRepository> chatsProvider) {
    return new AnnouncementsViewModel_Factory(repoProvider, readsProvider, activeFamilyProvider, authProvider, familiesProvider, chatsProvider);
  }

  /**
   * The parameters are passed by position. Reordering the AnnouncementsViewModel constructor
   * therefore means changing both this signature and the argument list in get.
   */
  public static AnnouncementsViewModel newInstance(AnnouncementsRepository repo,
      ReadsRepository reads, ActiveFamily activeFamily, AuthRepository auth,
      FamiliesRepository families, ChatListRepository chats) {
    return new AnnouncementsViewModel(repo, reads, activeFamily, auth, families, chats);
  }
}
