/*
 * Declares the method a component calls to inject fields into MusicPlaybackService.
 */
package com.milanix.musicplayer.player.service;

public interface MusicPlaybackService_GeneratedInjector {
  void injectMusicPlaybackService(MusicPlaybackService musicPlaybackService);
}
