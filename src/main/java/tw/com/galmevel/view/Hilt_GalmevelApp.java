/*
 * Builds the application's singleton Hilt component on demand through ApplicationComponentManager
 * and injects the application into it exactly once. Both generatedComponent and the injection go
 * through the same manager, so every caller shares one component.
 */
package tw.com.galmevel.view;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class that gives the application its Hilt component, built by Dagger from
 * GalmevelApp_HiltComponents; the application is injected once, before its own onCreate runs.
 */
public abstract class Hilt_GalmevelApp extends Application implements GeneratedComponentManagerHolder {
  public boolean injected = false;

  /**
   * The supplier runs when the manager first needs the component. It wraps this application in
   * ApplicationContextModule so that the application context can be injected.
   */
  public final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerGalmevelApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_GalmevelApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection happens before Application.onCreate, so injected fields are already set for
    // anything that runs after this call.
    hiltInternalInject();
    super.onCreate();
  }

  public void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((GalmevelApp_GeneratedInjector) generatedComponent()).injectGalmevelApp(UnsafeCasts.<GalmevelApp>unsafeCast(this));
    }
  }
}
