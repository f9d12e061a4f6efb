/*
 * Builds a PhoneBook from an Android Context. create keeps the context provider, get() resolves
 * it, and newInstance always constructs a new PhoneBook.
 */
package ru.garsario.garsario.feature.contacts.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhoneBook_Factory implements Factory<PhoneBook> {
  private final Provider<Context> contextProvider;

  private PhoneBook_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PhoneBook get() {
    // The context is fetched again on every call, so repeated calls may receive the same or
    // different Context objects depending on that provider.
    return newInstance(contextProvider.get());
  }

  public static PhoneBook_Factory create(Provider<Context> contextProvider) {
    return new PhoneBook_Factory(contextProvider);
  }

  public static PhoneBook newInstance(Context context) {
    return new PhoneBook(context);
  }
}
