/*
 * Declares the Dagger component tree that supplies dependencies to the app's activities,
 * fragments, views, services and view models. SingletonC is the root, and each nested builder
 * module lists one subcomponent and binds that subcomponent's Builder to the matching Hilt builder
 * interface. This lets Hilt's component managers ask a parent for a child builder by interface
 * type alone. The tree runs SingletonC to ActivityRetainedC and ServiceC, ActivityRetainedC to
 * ActivityC and ViewModelC, ActivityC to FragmentC and ViewC, and FragmentC to ViewWithFragmentC.
 * A subcomponent sees every binding of its ancestors, so NetworkModule's bindings reach every
 * level.
 */
package tw.com.galmevel.view;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import java.util.Set;

import javax.inject.Singleton;

import tw.com.galmevel.view.compose.GroupComposeActivity_GeneratedInjector;
import tw.com.galmevel.view.compose.GroupViewModel_HiltModules;
import tw.com.galmevel.view.di.NetworkModule;
import tw.com.galmevel.view.fragment.DeviceHistoryFragment_GeneratedInjector;

public final class GalmevelApp_HiltComponents {
  /**
   * The subcomponents attribute makes ServiceC a child of whichever component installs this
   * module; SingletonC installs it, so ServiceC inherits singleton bindings. DisableInstallInCheck
   * lets this module be listed directly in a component without the InstallIn annotation Hilt would
   * otherwise require.
   */
  @Module(
      subcomponents = GalmevelApp_HiltComponents.ServiceC.class
  )
  @DisableInstallInCheck
  public interface ServiceCBuilderModule {
    /**
     * Binds is a pure alias, so a request for ServiceComponentBuilder is answered with
     * ServiceC.Builder; each builder module below repeats this pattern for its own subcomponent.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @Module(
      subcomponents = GalmevelApp_HiltComponents.ActivityRetainedC.class
  )
  @DisableInstallInCheck
  public interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  @Module(
      subcomponents = GalmevelApp_HiltComponents.ActivityC.class
  )
  @DisableInstallInCheck
  public interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @Module(
      subcomponents = GalmevelApp_HiltComponents.ViewModelC.class
  )
  @DisableInstallInCheck
  public interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @Module(
      subcomponents = GalmevelApp_HiltComponents.ViewC.class
  )
  @DisableInstallInCheck
  public interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  @Module(
      subcomponents = GalmevelApp_HiltComponents.FragmentC.class
  )
  @DisableInstallInCheck
  public interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @Module(
      subcomponents = GalmevelApp_HiltComponents.ViewWithFragmentC.class
  )
  @DisableInstallInCheck
  public interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Root component with one instance for the app; Singleton-scoped bindings are held once here.
   * Its interfaces are entry points: GalmevelApp_GeneratedInjector injects the application, and
   * the two builder entry points let ActivityRetainedComponentManager and ServiceComponentManager
   * create their child components from it.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          GalmevelApp_HiltComponents.ActivityRetainedCBuilderModule.class,
          GalmevelApp_HiltComponents.ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements GalmevelApp_GeneratedInjector,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      GeneratedComponent {
  }

  /**
   * Built once per view model instance. GroupViewModel_HiltModules.BindsModule puts GroupViewModel
   * into the map exposed through HiltViewModelFactory.ViewModelFactoriesEntryPoint, from which the
   * factory builds the view model with its injected arguments.
   */
  @Subcomponent(
      modules = {
          GroupViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements GeneratedComponent,
      ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint {
    @Subcomponent.Builder
    public interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installs no modules, so it serves only bindings inherited from SingletonC plus ServiceScoped
   * types with injectable constructors.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements GeneratedComponent,
      ServiceComponent {
    @Subcomponent.Builder
    public interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Lives across configuration changes of one activity. KeyModule adds GroupViewModel's key to the
   * key set later read through ActivityC, and LifecycleModule supplies the retained lifecycle that
   * the lifecycle entry point exposes. Being the parent of both ActivityC and ViewModelC, it lets
   * activities and view models share retained-scoped objects.
   */
  @Subcomponent(
      modules = {
          GroupViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          GalmevelApp_HiltComponents.ActivityCBuilderModule.class,
          GalmevelApp_HiltComponents.ViewModelCBuilderModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements GeneratedComponent,
      ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
    @Subcomponent.Builder
    public interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * One per activity instance. The GeneratedInjector interfaces make this component the injector
   * for CardreaderActivity, DoorLockActivity and GroupComposeActivity. The
   * ViewModelFactoryProvider interfaces let the first two fetch what they declare from this
   * component. The view and fragment builder entry points let those managers create child
   * components here.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          GalmevelApp_HiltComponents.FragmentCBuilderModule.class,
          GalmevelApp_HiltComponents.ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements GeneratedComponent,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      CardreaderActivity.ViewModelFactoryProvider,
      CardreaderActivity_GeneratedInjector,
      DoorLockActivity.ViewModelFactoryProvider,
      DoorLockActivity_GeneratedInjector,
      GroupComposeActivity_GeneratedInjector {
    @Subcomponent.Builder
    public interface Builder extends ActivityComponentBuilder {
    }

    // Returns a builder for a fresh ViewModelC; because ViewModelC's builder module sits in
    // ActivityRetainedC, each view model component built through it sees retained-scoped bindings.
    @Override
    public abstract ViewModelComponentBuilder getViewModelComponentBuilder();

    // The KeySet qualifier ties this Set<String> to the keys contributed by KeyModule modules,
    // such as GroupViewModel's, and not to any other string set; the factory uses it to tell which
    // requested view models Hilt must build.
    @Override
    @HiltViewModelMap.KeySet
    public abstract Set<String> getViewModelKeys();
  }

  /**
   * One per fragment, child of ActivityC. DeviceHistoryFragment_GeneratedInjector makes
   * DeviceHistoryFragment injectable here, and the ViewWithFragment builder entry point lets views
   * inside the fragment obtain a ViewWithFragmentC.
   */
  @Subcomponent(
      modules = {
          GalmevelApp_HiltComponents.ViewWithFragmentCBuilderModule.class
      }
  )
  @FragmentScoped
  public abstract static class FragmentC implements GeneratedComponent,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      DeviceHistoryFragment_GeneratedInjector {
    @Subcomponent.Builder
    public interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * ViewC and ViewWithFragmentC both carry ViewScoped without clashing, because one hangs under
   * ActivityC and the other under FragmentC; only the latter also sees fragment bindings.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements GeneratedComponent,
      ViewComponent {
    @Subcomponent.Builder
    public interface Builder extends ViewComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements GeneratedComponent,
      ViewWithFragmentComponent {
    @Subcomponent.Builder
    public interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}
