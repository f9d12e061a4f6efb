/*
 * Builds NotificationAvatars from a Context. create wraps the Context provider, and get resolves
 * it and constructs a new instance through newInstance.
 */
package ru.garsario.garsario.core.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NotificationAvatars_Factory implements Factory<NotificationAvatars> {
  private final Provider<Context> contextProvider;

  private NotificationAvatars_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationAvatars get() {
    // Nothing is retained between calls, so each get returns a distinct NotificationAvatars.
    return newInstance(contextProvider.get());
  }

  public static NotificationAvatars_Factory create(Provider<Context> contextProvider) {
    return new NotificationAvatars_Factory(contextProvider);
  }

  public static NotificationAvatars newInstance(Context context) {
    return new NotificationAvatars(context);
  }
}
