/*
 * Creates RecordedVideoInbox objects without dependencies; every get calls the no-argument
 * constructor anew.
 */
package ru.garsario.garsario.feature.statuses.media;

import dagger.internal.Factory;

public final class RecordedVideoInbox_Factory implements Factory<RecordedVideoInbox> {
  @Override
  public RecordedVideoInbox get() {
    return newInstance();
  }

  public static RecordedVideoInbox_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RecordedVideoInbox newInstance() {
    return new RecordedVideoInbox();
  }

  /**
   * Holder idiom: INSTANCE is built when first accessed, and all callers share that one field-less
   * factory.
   */
  private static final class InstanceHolder {
    static final RecordedVideoInbox_Factory INSTANCE = new RecordedVideoInbox_Factory();
  }
}
