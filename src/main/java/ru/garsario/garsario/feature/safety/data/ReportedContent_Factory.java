/*
 * Creates a ReportedContent from an Android Context, resolving the Context from its provider each
 * time get() runs.
 */
package ru.garsario.garsario.feature.safety.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReportedContent_Factory implements Factory<ReportedContent> {
  private final Provider<Context> contextProvider;

  private ReportedContent_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ReportedContent get() {
    // No instance is cached, so repeated calls build separate ReportedContent objects, each bound
    // to whatever Context the provider returns.
    return newInstance(contextProvider.get());
  }

  public static ReportedContent_Factory create(Provider<Context> contextProvider) {
    return new ReportedContent_Factory(contextProvider);
  }

  public static ReportedContent newInstance(Context context) {
    return new ReportedContent(context);
  }
}
