package ru.garsario.garsario;

import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * What Hilt's generated base gives an activity entry point, written by hand (Hilt's Gradle
 * transform is not used): its activity component, injection once a context is available, and
 * Hilt's view-model factory. Each {@code Hilt_X} supplies only {@link #inject(Object)}.
 */
public abstract class HiltComponentActivityBase extends ComponentActivity implements GeneratedComponentManagerHolder {
  private SavedStateHandleHolder savedStateHandleHolder;
  private volatile ActivityComponentManager componentManager;
  private final Object componentManagerLock = new Object();
  private boolean injected = false;

  protected HiltComponentActivityBase() {
    super();
    addOnContextAvailableListener(context -> {
      if (!injected) {
        injected = true;
        inject(generatedComponent());
      }
    });
  }

  /** Injects this activity through the component's {@code X_GeneratedInjector}. */
  protected abstract void inject(Object component);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getApplication() instanceof GeneratedComponentManager) {
      savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
      if (savedStateHandleHolder.isInvalid()) savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (savedStateHandleHolder != null) savedStateHandleHolder.clear();
  }

  @Override
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) componentManager = new ActivityComponentManager(this);
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
