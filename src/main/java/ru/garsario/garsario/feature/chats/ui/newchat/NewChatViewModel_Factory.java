/*
 * Builds NewChatViewModel from ten providers: users, chat list, saved state, contact name lookup,
 * contacts, phone book, auth, token store, chats API and chats DAO. create() only stores the
 * providers. get() resolves all ten on every call and passes them, in constructor order, to
 * newInstance. None of them is Lazy, so every dependency must be available at the moment the view
 * model is created.
 */
package ru.garsario.garsario.feature.chats.ui.newchat;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStore;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.chats.data.db.ChatsDao;
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup;
import ru.garsario.garsario.feature.contacts.data.ContactsRepository;
import ru.garsario.garsario.feature.contacts.data.PhoneBook;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class NewChatViewModel_Factory implements Factory<NewChatViewModel> {
  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatListRepository> chatsProvider;

  /**
   * Resolved on each get() like the others, so each view model receives whatever handle the
   * provider returns for that request.
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ContactNameLookup> contactNamesProvider;

  private final Provider<ContactsRepository> contactsProvider;

  private final Provider<PhoneBook> phoneBookProvider;

  private final Provider<AuthRepository> authProvider;

  /**
   * Typed as TokenStore, a different type from the TokenStorage that the YouTube preview loader
   * takes.
   */
  private final Provider<TokenStore> tokensProvider;

  private final Provider<ChatsApi> apiProvider;

  private final Provider<ChatsDao> daoProvider;

  private NewChatViewModel_Factory(Provider<UsersRepository> usersProvider,
      Provider<ChatListRepository> chatsProvider, Provider<SavedStateHandle> savedStateProvider,
      Provider<ContactNameLookup> contactNamesProvider,
      Provider<ContactsRepository> contactsProvider, Provider<PhoneBook> phoneBookProvider,
      Provider<AuthRepository> authProvider, Provider<TokenStore> tokensProvider,
      Provider<ChatsApi> apiProvider, Provider<ChatsDao> daoProvider) {
    this.usersProvider = usersProvider;
    this.chatsProvider = chatsProvider;
    this.savedStateProvider = savedStateProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.contactsProvider = contactsProvider;
    this.phoneBookProvider = phoneBookProvider;
    this.authProvider = authProvider;
    this.tokensProvider = tokensProvider;
    this.apiProvider = apiProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public NewChatViewModel get() {
    // Arguments are matched by position. All ten types here differ, so putting them in the wrong
    // order causes a compile error rather than silent miswiring.
    return newInstance(usersProvider.get(), chatsProvider.get(), savedStateProvider.get(), contactNamesProvider.get(), contactsProvider.get(), phoneBookProvider.get(), authProvider.get(), tokensProvider.get(), apiProvider.get(), daoProvider.get());
  }

  /**
   * The constructor is private, so this is the only way to obtain the factory.
   */
  public static NewChatViewModel_Factory create(Provider<UsersRepository> usersProvider,
      Provider<ChatListRepository> chatsProvider, Provider<SavedStateHandle> savedStateProvider,
      Provider<ContactNameLookup> contactNamesProvider,
      Provider<ContactsRepository> contactsProvider, Provider<PhoneBook> phoneBookProvider,
      Provider<AuthRepository> authProvider, Provider<TokenStore> tokensProvider,
      Provider<ChatsApi> apiProvider, Provider<ChatsDao> daoProvider) {
    return new NewChatViewModel_Factory(usersProvider, chatsProvider, savedStateProvider, contactNamesProvider, contactsProvider, phoneBookProvider, authProvider, tokensProvider, apiProvider, daoProvider);
  }

  /**
   * Lets a caller build the view model directly by passing the ten objects in constructor order.
   */
  public static NewChatViewModel newInstance(UsersRepository users, ChatListRepository chats,
      SavedStateHandle savedState, ContactNameLookup contactNames, ContactsRepository contacts,
      PhoneBook phoneBook, AuthRepository auth, TokenStore tokens, ChatsApi api, ChatsDao dao) {
    return new NewChatViewModel(users, chats, savedState, contactNames, contacts, phoneBook, auth, tokens, api, dao);
  }
}
