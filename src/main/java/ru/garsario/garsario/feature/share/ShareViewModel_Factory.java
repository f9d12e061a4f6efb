/*
 * Builds ShareViewModel objects from nine dependency providers. create stores the providers in a
 * factory without resolving any of them. Each later get call asks every provider for a value in
 * constructor order and hands the results to newInstance, which passes them unchanged to the
 * ShareViewModel constructor. Unlike the shortcuts factory in the same package, every dependency
 * here is resolved when the view model is built, including ContactNames and AuthRepository.
 */
package ru.garsario.garsario.feature.share;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.push.PushTaps;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.contacts.data.ContactsRepository;
import ru.garsario.garsario.feature.contacts.data.PhoneBook;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ShareViewModel_Factory implements Factory<ShareViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatScreenGateway> gatewayProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<MessagesDao> daoProvider;

  private final Provider<PushTaps> pushTapsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<PhoneBook> phoneBookProvider;

  private final Provider<ContactsRepository> contactsRepositoryProvider;

  // Private, so create is the only entry point. The fields keep each provider for repeated get
  // calls.
  private ShareViewModel_Factory(Provider<Context> contextProvider,
      Provider<ChatScreenGateway> gatewayProvider, Provider<ChatListRepository> chatListProvider,
      Provider<MessagesDao> daoProvider, Provider<PushTaps> pushTapsProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> contactNamesProvider,
      Provider<PhoneBook> phoneBookProvider,
      Provider<ContactsRepository> contactsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.gatewayProvider = gatewayProvider;
    this.chatListProvider = chatListProvider;
    this.daoProvider = daoProvider;
    this.pushTapsProvider = pushTapsProvider;
    this.authProvider = authProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.phoneBookProvider = phoneBookProvider;
    this.contactsRepositoryProvider = contactsRepositoryProvider;
  }

  @Override
  public ShareViewModel get() {
    // Each call builds a new ShareViewModel. Whether the dependencies passed in are shared between
    // calls depends on how their providers are scoped, which this factory does not control. An
    // exception from any provider's get stops construction before the later providers are asked.
    return newInstance(contextProvider.get(), gatewayProvider.get(), chatListProvider.get(), daoProvider.get(), pushTapsProvider.get(), authProvider.get(), contactNamesProvider.get(), phoneBookProvider.get(), contactsRepositoryProvider.get());
  }

  public static ShareViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ChatScreenGateway> gatewayProvider, Provider<ChatListRepository> chatListProvider,
      Provider<MessagesDao> daoProvider, Provider<PushTaps> pushTapsProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> contactNamesProvider,
      Provider<PhoneBook> phoneBookProvider,
      Provider<ContactsRepository> contactsRepositoryProvider) {
    return new ShareViewModel_Factory(contextProvider, gatewayProvider, chatListProvider, daoProvider, pushTapsProvider, authProvider, contactNamesProvider, phoneBookProvider, contactsRepositoryProvider);
  }

  // Lets a caller that already holds all nine instances build the view model directly. The
  // arguments go to the constructor in the same order.
  public static ShareViewModel newInstance(Context context, ChatScreenGateway gateway,
      ChatListRepository chatList, MessagesDao dao, PushTaps pushTaps, AuthRepository auth,
      ContactNames contactNames, PhoneBook phoneBook, ContactsRepository contactsRepository) {
    return new ShareViewModel(context, gateway, chatList, dao, pushTaps, auth, contactNames, phoneBook, contactsRepository);
  }
}
