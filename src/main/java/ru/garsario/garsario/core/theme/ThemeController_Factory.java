/*
 * Supplies ThemeController instances for Dagger from a Context, the LocalSettings store and a
 * CoroutineScope. get() reads all three providers at call time and passes them through newInstance
 * to the constructor. Each call therefore yields a new controller wired to whatever those
 * providers return at that moment.
 */
package ru.garsario.garsario.core.theme;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.storage.LocalSettings;

public final class ThemeController_Factory implements Factory<ThemeController> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalSettings> settingsProvider;

  /**
   * The scope is passed straight to the controller, and this factory neither creates nor cancels
   * it.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private ThemeController_Factory(Provider<Context> contextProvider,
      Provider<LocalSettings> settingsProvider, Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ThemeController get() {
    return newInstance(contextProvider.get(), settingsProvider.get(), scopeProvider.get());
  }

  public static ThemeController_Factory create(Provider<Context> contextProvider,
      Provider<LocalSettings> settingsProvider, Provider<CoroutineScope> scopeProvider) {
    return new ThemeController_Factory(contextProvider, settingsProvider, scopeProvider);
  }

  public static ThemeController newInstance(Context context, LocalSettings settings,
      CoroutineScope scope) {
    return new ThemeController(context, settings, scope);
  }
}
