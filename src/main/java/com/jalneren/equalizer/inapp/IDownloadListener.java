package com.jalneren.equalizer.inapp;

/**
 * Told when a skin pack download has ended.
 */
public interface IDownloadListener {
	void OnDownloadFinished(boolean success);
}
