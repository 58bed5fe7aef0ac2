/*
 * Declares the method a component calls to inject fields into MainActivity.
 */
package com.milanix.musicplayer.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
