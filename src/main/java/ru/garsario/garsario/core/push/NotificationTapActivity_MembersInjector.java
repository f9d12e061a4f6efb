/*
 * Fills NotificationTapActivity's taps field with a PushTaps taken from a provider. injectMembers
 * resolves the provider and delegates to the static injectTaps.
 */
package ru.garsario.garsario.core.push;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class NotificationTapActivity_MembersInjector implements MembersInjector<NotificationTapActivity> {
  private final Provider<PushTaps> tapsProvider;

  private NotificationTapActivity_MembersInjector(Provider<PushTaps> tapsProvider) {
    this.tapsProvider = tapsProvider;
  }

  @Override
  public void injectMembers(NotificationTapActivity instance) {
    // The field is filled only when injectMembers runs, so taps stays unset until then.
    injectTaps(instance, tapsProvider.get());
  }

  public static MembersInjector<NotificationTapActivity> create(
      Provider<PushTaps> tapsProvider) {
    return new NotificationTapActivity_MembersInjector(tapsProvider);
  }

  /**
   * The field is written directly, so taps must remain visible to this package rather than
   * private.
   */
  public static void injectTaps(NotificationTapActivity instance, PushTaps taps) {
    instance.taps = taps;
  }
}
