/*
 * A Hilt entry point installed in the fragment component, through which
 * injectDeviceHistoryFragment supplies DeviceHistoryFragment with its injected members.
 */
package tw.com.galmevel.view.fragment;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = DeviceHistoryFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface DeviceHistoryFragment_GeneratedInjector {
  void injectDeviceHistoryFragment(DeviceHistoryFragment deviceHistoryFragment);
}
