/*
 * Display surface the playback fragment updates with track details, audio format, shuffle and loop
 * state, progress in seconds, and the 1-based playlist position.
 */
package com.bravevel.rk_r810s.dsp;

public interface PlayerView {
	void setAudioFormat(int kbps, int sampleRate, int channels);
	void setTitle(String title);
	void setArtist(String artist);
	void setShuffle(boolean shuffle);
	void setLoopMode(int mode);
	void setProgress(int progress, int duration);
	void setPlaying(boolean playing);
	void setPlaylistPosition(int pos, int total);
}
