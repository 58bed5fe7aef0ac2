/*
 * Holds the DownloadViewModel class name as the string key for the binds map entry.
 */
package com.milanix.musicplayer.viewmodel;

public final class DownloadViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DownloadViewModel keepFieldType;

  public static String lazyClassKeyName = "com.milanix.musicplayer.viewmodel.DownloadViewModel";
}
