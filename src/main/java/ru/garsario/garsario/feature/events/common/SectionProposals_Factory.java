/*
 * Builds SectionProposals for Dagger from a ChatListRepository provider. get() fetches the
 * repository and hands it to the static newInstance, which can also be called directly with a
 * repository already in hand.
 */
package ru.garsario.garsario.feature.events.common;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;

public final class SectionProposals_Factory implements Factory<SectionProposals> {
  private final Provider<ChatListRepository> chatsProvider;

  private SectionProposals_Factory(Provider<ChatListRepository> chatsProvider) {
    this.chatsProvider = chatsProvider;
  }

  @Override
  public SectionProposals get() {
    // The repository is resolved at call time, and a new SectionProposals is made on every call.
    return newInstance(chatsProvider.get());
  }

  public static SectionProposals_Factory create(Provider<ChatListRepository> chatsProvider) {
    return new SectionProposals_Factory(chatsProvider);
  }

  public static SectionProposals newInstance(ChatListRepository chats) {
    return new SectionProposals(chats);
  }
}
