/*
 * Supplies GroupComposeActivity's Hilt wiring: a component manager built on first use, one
 * injection fired by the context-available callback, a saved-state holder set up after
 * super.onCreate and cleared in onDestroy, and a view-model factory routed through Hilt.
 */
package tw.com.galmevel.view.compose;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.lifecycle.ViewModelProvider;

import androidx.activity.ComponentActivity;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class that gives GroupComposeActivity its Hilt component; the activity is injected once, when its context
 * becomes available in onCreate.
 */
public abstract class Hilt_GroupComposeActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
  /**
   * This stays null when the application is not a Hilt component manager, which is why onDestroy
   * checks it.
   */
  public SavedStateHandleHolder savedStateHandleHolder;

  /**
   * It is volatile so that the double-checked creation in componentManager() hands a fully built
   * manager to other threads, while the lock lets only one thread build it.
   */
  public volatile ActivityComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  public boolean injected = false;

  public Hilt_GroupComposeActivity() {
    super();
    // ComponentActivity dispatches context-available inside super.onCreate, so injection is done
    // before initSavedStateHandleHolder runs.
    addOnContextAvailableListener(context -> inject());
  }

  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initSavedStateHandleHolder();
  }

  public void initSavedStateHandleHolder() {
    if (getApplication() instanceof GeneratedComponentManager) {
      savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
      // An invalid holder receives the activity's default creation extras, from which
      // SavedStateHandle instances for its view models are built.
      if (savedStateHandleHolder.isInvalid()) {
        savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (savedStateHandleHolder != null) {
      savedStateHandleHolder.clear();
    }
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  public ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  @Override
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  public void inject() {
    if (!injected) {
      // The flag is set before injecting, so a repeated or nested call does not inject twice.
      injected = true;
      ((GroupComposeActivity_GeneratedInjector) generatedComponent()).injectGroupComposeActivity(UnsafeCasts.<GroupComposeActivity>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hilt's factory serves models in the Hilt map, such as GroupViewModel registered by
    // GroupViewModel_HiltModules, and passes any other class to the default factory given here.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
