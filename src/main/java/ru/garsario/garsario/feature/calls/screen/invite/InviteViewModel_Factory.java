/*
 * Constructs InviteViewModel from a call engine, an invite people source and a contact-name
 * lookup. create() stores one provider for each of them. Each get() resolves all three and passes
 * them to newInstance, which calls the constructor directly.
 */
package ru.garsario.garsario.feature.calls.screen.invite;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class InviteViewModel_Factory implements Factory<InviteViewModel> {
  private final Provider<CallEngine> engineProvider;

  private final Provider<InvitePeopleSource> sourceProvider;

  private final Provider<ContactNameLookup> contactNamesProvider;

  private InviteViewModel_Factory(Provider<CallEngine> engineProvider,
      Provider<InvitePeopleSource> sourceProvider,
      Provider<ContactNameLookup> contactNamesProvider) {
    this.engineProvider = engineProvider;
    this.sourceProvider = sourceProvider;
    this.contactNamesProvider = contactNamesProvider;
  }

  @Override
  public InviteViewModel get() {
    // The providers are resolved in constructor-argument order and the constructor runs on every
    // call, so each get() yields a separate view model instance.
    return newInstance(engineProvider.get(), sourceProvider.get(), contactNamesProvider.get());
  }

  public static InviteViewModel_Factory create(Provider<CallEngine> engineProvider,
      Provider<InvitePeopleSource> sourceProvider,
      Provider<ContactNameLookup> contactNamesProvider) {
    return new InviteViewModel_Factory(engineProvider, sourceProvider, contactNamesProvider);
  }

  // Skips the providers and takes values that are already resolved. The order engine, source,
  // contactNames must match the InviteViewModel constructor, which receives them by position.
  public static InviteViewModel newInstance(CallEngine engine, InvitePeopleSource source,
      ContactNameLookup contactNames) {
    return new InviteViewModel(engine, source, contactNames);
  }
}
