/*
 * Builds ContactNameSourceViewModel080 from an auth repository and ContactAliases080. Each get()
 * pulls both from their providers and passes them to newInstance(), producing a new view model per
 * call.
 */
package ru.garsario.garsario.feature.settings.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.contacts.data.ContactAliases080;

public final class ContactNameSourceViewModel080_Factory implements Factory<ContactNameSourceViewModel080> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<ContactAliases080> aliasesProvider;

  private ContactNameSourceViewModel080_Factory(Provider<AuthRepository> authProvider,
      Provider<ContactAliases080> aliasesProvider) {
    this.authProvider = authProvider;
    this.aliasesProvider = aliasesProvider;
  }

  @Override
  public ContactNameSourceViewModel080 get() {
    // Arguments follow the constructor's order, auth first and then aliases. The two types differ,
    // so swapping them would not compile.
    return newInstance(authProvider.get(), aliasesProvider.get());
  }

  public static ContactNameSourceViewModel080_Factory create(Provider<AuthRepository> authProvider,
      Provider<ContactAliases080> aliasesProvider) {
    return new ContactNameSourceViewModel080_Factory(authProvider, aliasesProvider);
  }

  /**
   * Builds the view model directly from dependencies the caller has already resolved.
   */
  public static ContactNameSourceViewModel080 newInstance(AuthRepository auth,
      ContactAliases080 aliases) {
    return new ContactNameSourceViewModel080(auth, aliases);
  }
}
