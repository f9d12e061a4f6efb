/*
 * Builds AttachViewModel objects for Dagger. The factory keeps three providers. On each get() it
 * pulls a Context, an OutboxFiles and a SavedStateHandle from them, in that order, and hands them
 * to newInstance, which calls the constructor directly.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.chats.data.OutboxFiles;

public final class AttachViewModel_Factory implements Factory<AttachViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<OutboxFiles> outboxProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  private AttachViewModel_Factory(Provider<Context> contextProvider,
      Provider<OutboxFiles> outboxProvider, Provider<SavedStateHandle> savedStateProvider) {
    this.contextProvider = contextProvider;
    this.outboxProvider = outboxProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public AttachViewModel get() {
    // Every call asks each provider again. Whether the Context, outbox or saved state are shared
    // between view models depends on how those bindings are scoped in the graph, not on this
    // factory.
    return newInstance(contextProvider.get(), outboxProvider.get(), savedStateProvider.get());
  }

  public static AttachViewModel_Factory create(Provider<Context> contextProvider,
      Provider<OutboxFiles> outboxProvider, Provider<SavedStateHandle> savedStateProvider) {
    return new AttachViewModel_Factory(contextProvider, outboxProvider, savedStateProvider);
  }

  public static AttachViewModel newInstance(Context context, OutboxFiles outbox,
      SavedStateHandle savedState) {
    return new AttachViewModel(context, outbox, savedState);
  }
}
