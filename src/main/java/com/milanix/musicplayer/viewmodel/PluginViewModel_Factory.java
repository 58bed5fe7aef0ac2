/*
 * Builds PluginViewModel instances from a single PluginManager provider. get() reads the provider
 * and passes the result to newInstance, which calls the constructor, so each call returns a new
 * view model.
 */
package com.milanix.musicplayer.viewmodel;

import com.milanix.musicplayer.data.plugin.manager.PluginManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PluginViewModel_Factory implements Factory<PluginViewModel> {
  private final Provider<PluginManager> pluginManagerProvider;

  public PluginViewModel_Factory(Provider<PluginManager> pluginManagerProvider) {
    this.pluginManagerProvider = pluginManagerProvider;
  }

  @Override
  public PluginViewModel get() {
    // The provider is queried on every call, so whether view models share one PluginManager
    // depends on how that provider is bound.
    return newInstance(pluginManagerProvider.get());
  }

  public static PluginViewModel_Factory create(
      Provider<PluginManager> pluginManagerProvider) {
    return new PluginViewModel_Factory(pluginManagerProvider);
  }

  public static PluginViewModel newInstance(PluginManager pluginManager) {
    return new PluginViewModel(pluginManager);
  }
}
