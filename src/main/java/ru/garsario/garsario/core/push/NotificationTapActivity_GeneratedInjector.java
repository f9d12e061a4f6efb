/*
 * Declares the single hook through which the injection component fills NotificationTapActivity.
 */
package ru.garsario.garsario.core.push;

public interface NotificationTapActivity_GeneratedInjector {
  void injectNotificationTapActivity(NotificationTapActivity notificationTapActivity);
}
