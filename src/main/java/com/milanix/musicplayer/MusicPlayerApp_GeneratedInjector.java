package com.milanix.musicplayer;

// Interface for injecting dependencies into members of classes annotated with @HiltAndroidApp.
public interface MusicPlayerApp_GeneratedInjector {
  /**
   * SingletonC implements this, so the root component fills the app's injected fields.
   */
  void injectMusicPlayerApp(MusicPlayerApp musicPlayerApp);
}
