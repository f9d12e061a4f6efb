/*
 * Builds FlutterMigrationStep objects for Dagger from four providers: an Android Context, a
 * FlutterLegacyReader, LocalSettings and a MessagesDao. get resolves all four on each call and
 * passes them to newInstance, which runs the constructor, so every call yields a new step. create
 * is the only way to obtain a factory, since its constructor is private.
 */
package ru.garsario.garsario.app;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.storage.migration.FlutterLegacyReader;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FlutterMigrationStep_Factory implements Factory<FlutterMigrationStep> {
  private final Provider<Context> contextProvider;

  private final Provider<FlutterLegacyReader> readerProvider;

  private final Provider<LocalSettings> settingsProvider;

  private final Provider<MessagesDao> messagesProvider;

  private FlutterMigrationStep_Factory(Provider<Context> contextProvider,
      Provider<FlutterLegacyReader> readerProvider, Provider<LocalSettings> settingsProvider,
      Provider<MessagesDao> messagesProvider) {
    this.contextProvider = contextProvider;
    this.readerProvider = readerProvider;
    this.settingsProvider = settingsProvider;
    this.messagesProvider = messagesProvider;
  }

  @Override
  public FlutterMigrationStep get() {
    // Context is asked first and messages last, matching the constructor's parameter order. A
    // throwing provider stops creation before the later ones run.
    return newInstance(contextProvider.get(), readerProvider.get(), settingsProvider.get(), messagesProvider.get());
  }

  public static FlutterMigrationStep_Factory create(Provider<Context> contextProvider,
      Provider<FlutterLegacyReader> readerProvider, Provider<LocalSettings> settingsProvider,
      Provider<MessagesDao> messagesProvider) {
    return new FlutterMigrationStep_Factory(contextProvider, readerProvider, settingsProvider, messagesProvider);
  }

  // Lets a caller that already holds the four values build a step without any providers.
  public static FlutterMigrationStep newInstance(Context context, FlutterLegacyReader reader,
      LocalSettings settings, MessagesDao messages) {
    return new FlutterMigrationStep(context, reader, settings, messages);
  }
}
