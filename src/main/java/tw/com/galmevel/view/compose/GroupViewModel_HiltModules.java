package tw.com.galmevel.view.compose;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.hilt.codegen.OriginatingElement;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * The two halves that register GroupViewModel with Hilt: BindsModule puts it into the ViewModel map
 * of ViewModelC, KeyModule puts its key into the key set that ActivityC hands out.
 */
@OriginatingElement(
    topLevelClass = GroupViewModel.class
)
public final class GroupViewModel_HiltModules {
  /**
   * Only holds the nested modules; it is never instantiated.
   */
  private GroupViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("tw.com.galmevel.view.compose.GroupViewModel")
    @HiltViewModelMap
    public abstract ViewModel binds(GroupViewModel vm);
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      // Marks the class as a Hilt view model for the factory; must match the map key above.
      return "tw.com.galmevel.view.compose.GroupViewModel";
    }
  }
}
