package com.milanix.musicplayer.download.worker

/**
 * Log tag for this file, private so other files cannot refer to it.
 */
private const val TAG = "DownloadWorker"
