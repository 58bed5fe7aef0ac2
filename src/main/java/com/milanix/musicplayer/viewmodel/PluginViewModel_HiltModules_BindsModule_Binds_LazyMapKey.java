/*
 * Holds the PluginViewModel class name as the string key for the binds map entry.
 */
package com.milanix.musicplayer.viewmodel;

public final class PluginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PluginViewModel keepFieldType;

  public static String lazyClassKeyName = "com.milanix.musicplayer.viewmodel.PluginViewModel";
}
