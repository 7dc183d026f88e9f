/*
 * Hilt entry point in the singleton component through which dependencies are injected into
 * GalmevelApp.
 */
package tw.com.galmevel.view;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
@OriginatingElement(
    topLevelClass = GalmevelApp.class
)
public interface GalmevelApp_GeneratedInjector {
  void injectGalmevelApp(GalmevelApp galmevelApp);
}
