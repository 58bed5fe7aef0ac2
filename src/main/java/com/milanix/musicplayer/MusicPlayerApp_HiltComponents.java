/*
 * Declares the Dagger component tree Hilt uses for the app. SingletonC is the root, and each
 * nested builder module names a subcomponent, which makes that subcomponent a child of whichever
 * component installs the module. The resulting chain is SingletonC to ActivityRetainedC and
 * ServiceC, then ActivityRetainedC to ActivityC and ViewModelC, then ActivityC to FragmentC and
 * ViewC, and finally FragmentC to ViewWithFragmentC. Each component implements the entry-point and
 * injector interfaces through which Hilt's runtime managers and the app's classes pull objects out
 * of it. Its scope annotation decides which bindings it caches.
 */
package com.milanix.musicplayer;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.milanix.musicplayer.di.AppModule;
import com.milanix.musicplayer.di.NetworkModule;
import com.milanix.musicplayer.download.worker.DownloadWorker;
import com.milanix.musicplayer.player.service.MusicPlaybackService_GeneratedInjector;
import com.milanix.musicplayer.ui.MainActivity_GeneratedInjector;
import com.milanix.musicplayer.ui.screen.playlist.PlaylistViewModel_HiltModules;
import com.milanix.musicplayer.viewmodel.DownloadViewModel_HiltModules;
import com.milanix.musicplayer.viewmodel.MainViewModel_HiltModules;
import com.milanix.musicplayer.viewmodel.PlayerViewModel_HiltModules;
import com.milanix.musicplayer.viewmodel.PluginViewModel_HiltModules;
import com.milanix.musicplayer.viewmodel.SearchViewModel_HiltModules;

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
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class MusicPlayerApp_HiltComponents {
  /**
   * Only a namespace for the nested component types, so the private constructor keeps it from
   * being instantiated.
   */
  private MusicPlayerApp_HiltComponents() {
  }

  @Subcomponent
  @dagger.hilt.android.scopes.ViewScoped
  public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Hilt's view manager gets this builder through FragmentC, which exposes it via
     * ViewWithFragmentComponentBuilderEntryPoint.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC. Installing ViewWithFragmentCBuilderModule makes ViewWithFragmentC its
   * child, and FragmentEntryPoint gives fragments their default view model factory.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @dagger.hilt.android.scopes.FragmentScoped
  public static abstract class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Shares ViewScoped with ViewWithFragmentC but hangs off ActivityC instead, so views with only
   * an activity context cannot reach fragment-level bindings.
   */
  @Subcomponent
  @dagger.hilt.android.scopes.ViewScoped
  public static abstract class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Built for each Hilt view model. Each BindsModule here supplies one view model class, and
   * ViewModelFactoriesEntryPoint exposes them to HiltViewModelFactory. Adding a view model
   * therefore means listing its BindsModule here and its KeyModule in ActivityRetainedC.
   */
  @Subcomponent(
      modules = {
          DownloadViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          PlayerViewModel_HiltModules.BindsModule.class,
          PlaylistViewModel_HiltModules.BindsModule.class,
          PluginViewModel_HiltModules.BindsModule.class,
          SearchViewModel_HiltModules.BindsModule.class
      }
  )
  @dagger.hilt.android.scopes.ViewModelScoped
  public static abstract class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Per-activity component below ActivityRetainedC. Because it implements
   * MainActivity_GeneratedInjector, MainActivity's fields are injected from here and can use
   * activity-scoped bindings or any ancestor's. The two builder modules make FragmentC and ViewC
   * its children.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityScoped
  public static abstract class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Outlives configuration changes of an activity, unlike ActivityC, which it builds through
   * ActivityComponentBuilderEntryPoint. The KeyModule for each view model sits here, one level
   * above the matching BindsModule in ViewModelC. It also installs the lifecycle and saved-state
   * modules Hilt needs at this level.
   */
  @Subcomponent(
      modules = {
          DownloadViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          PlayerViewModel_HiltModules.KeyModule.class,
          PlaylistViewModel_HiltModules.KeyModule.class,
          PluginViewModel_HiltModules.KeyModule.class,
          SearchViewModel_HiltModules.KeyModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public static abstract class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Per-service component and a direct child of SingletonC. Implementing
   * MusicPlaybackService_GeneratedInjector lets MusicPlaybackService get its members injected from
   * service-scoped or singleton bindings.
   */
  @Subcomponent
  @dagger.hilt.android.scopes.ServiceScoped
  public static abstract class ServiceC implements MusicPlaybackService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          NetworkModule.class
      }
  )
  @Singleton
  public static abstract class SingletonC implements MusicPlayerApp_GeneratedInjector, DownloadWorker.DownloadWorkerEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Lets Hilt's runtime request a ViewWithFragmentComponentBuilder without knowing the generated
     * ViewWithFragmentC.Builder type.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so each FragmentC is created from an activity component.
   */
  @Module(
      subcomponents = FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Also installed in ActivityC, which makes ViewC a sibling of FragmentC.
   */
  @Module(
      subcomponents = ViewC.class
  )
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so view model components are children of the retained
   * component rather than of ActivityC.
   */
  @Module(
      subcomponents = ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each ActivityC is built from its retained parent.
   */
  @Module(
      subcomponents = ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC, which gives each retained component the application graph as its
   * parent.
   */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC, so services skip the activity branch entirely.
   */
  @Module(
      subcomponents = ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
