/*
 * Sets eight fields on MainActivity: the player controller, the plugin manager, three settings
 * managers, the token manager, the API config and the auth API. The constructor stores one
 * provider for each dependency. injectMembers calls get once on every provider and hands each
 * value to a matching static setter, which assigns the field directly. The setters are public and
 * static, so one field can also be set on its own without the others.
 */
package com.milanix.musicplayer.ui;

import com.milanix.musicplayer.data.plugin.manager.PluginManager;
import com.milanix.musicplayer.data.remote.ApiConfig;
import com.milanix.musicplayer.data.remote.TokenManager;
import com.milanix.musicplayer.data.remote.api.AuthApi;
import com.milanix.musicplayer.data.settings.DownloadSettingsManager;
import com.milanix.musicplayer.data.settings.PlaybackSettingsManager;
import com.milanix.musicplayer.data.settings.ThemeSettingsManager;
import com.milanix.musicplayer.player.PlayerController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PlayerController> playerControllerProvider;

  private final Provider<PluginManager> pluginManagerProvider;

  private final Provider<ThemeSettingsManager> themeSettingsManagerProvider;

  private final Provider<PlaybackSettingsManager> playbackSettingsManagerProvider;

  private final Provider<DownloadSettingsManager> downloadSettingsManagerProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<ApiConfig> apiConfigProvider;

  private final Provider<AuthApi> authApiProvider;

  /**
   * Every provider has a distinct type, so passing the arguments in the wrong order fails to
   * compile instead of wiring the wrong object.
   */
  public MainActivity_MembersInjector(Provider<PlayerController> playerControllerProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<ThemeSettingsManager> themeSettingsManagerProvider,
      Provider<PlaybackSettingsManager> playbackSettingsManagerProvider,
      Provider<DownloadSettingsManager> downloadSettingsManagerProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<ApiConfig> apiConfigProvider,
      Provider<AuthApi> authApiProvider) {
    this.playerControllerProvider = playerControllerProvider;
    this.pluginManagerProvider = pluginManagerProvider;
    this.themeSettingsManagerProvider = themeSettingsManagerProvider;
    this.playbackSettingsManagerProvider = playbackSettingsManagerProvider;
    this.downloadSettingsManagerProvider = downloadSettingsManagerProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.apiConfigProvider = apiConfigProvider;
    this.authApiProvider = authApiProvider;
  }

  /**
   * Returns the injector typed only as MembersInjector<MainActivity>, so callers do not depend on
   * this class.
   */
  public static MembersInjector<MainActivity> create(
      Provider<PlayerController> playerControllerProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<ThemeSettingsManager> themeSettingsManagerProvider,
      Provider<PlaybackSettingsManager> playbackSettingsManagerProvider,
      Provider<DownloadSettingsManager> downloadSettingsManagerProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<ApiConfig> apiConfigProvider,
      Provider<AuthApi> authApiProvider) {
    return new MainActivity_MembersInjector(playerControllerProvider, pluginManagerProvider, themeSettingsManagerProvider, playbackSettingsManagerProvider, downloadSettingsManagerProvider, tokenManagerProvider, apiConfigProvider, authApiProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are set in this fixed order with one get per provider. If a provider throws, the
    // fields before it are already assigned and those after it keep their earlier values.
    injectPlayerController(instance, playerControllerProvider.get());
    injectPluginManager(instance, pluginManagerProvider.get());
    injectThemeSettingsManager(instance, themeSettingsManagerProvider.get());
    injectPlaybackSettingsManager(instance, playbackSettingsManagerProvider.get());
    injectDownloadSettingsManager(instance, downloadSettingsManagerProvider.get());
    injectTokenManager(instance, tokenManagerProvider.get());
    injectApiConfig(instance, apiConfigProvider.get());
    injectAuthApi(instance, authApiProvider.get());
  }

  public static void injectPlayerController(MainActivity instance,
      PlayerController playerController) {
    // No setter checks for null, so a null returned by a provider is stored as is.
    instance.playerController = playerController;
  }

  public static void injectPluginManager(MainActivity instance, PluginManager pluginManager) {
    instance.pluginManager = pluginManager;
  }

  public static void injectThemeSettingsManager(MainActivity instance,
      ThemeSettingsManager themeSettingsManager) {
    instance.themeSettingsManager = themeSettingsManager;
  }

  public static void injectPlaybackSettingsManager(MainActivity instance,
      PlaybackSettingsManager playbackSettingsManager) {
    instance.playbackSettingsManager = playbackSettingsManager;
  }

  public static void injectDownloadSettingsManager(MainActivity instance,
      DownloadSettingsManager downloadSettingsManager) {
    instance.downloadSettingsManager = downloadSettingsManager;
  }

  public static void injectTokenManager(MainActivity instance, TokenManager tokenManager) {
    instance.tokenManager = tokenManager;
  }

  public static void injectApiConfig(MainActivity instance, ApiConfig apiConfig) {
    // The setters do not read each other's fields, so the order in injectMembers matters only when
    // a provider fails part way through.
    instance.apiConfig = apiConfig;
  }

  public static void injectAuthApi(MainActivity instance, AuthApi authApi) {
    instance.authApi = authApi;
  }
}
