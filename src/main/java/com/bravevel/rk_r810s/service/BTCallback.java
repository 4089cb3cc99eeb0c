package com.bravevel.rk_r810s.service;

/**
 * Callback interface for the events BTService reports.
 */
public interface BTCallback {

    /**
     * Every callback returns void, so an implementation has no return value through which to
     * report a result or a failure.
     */
    public abstract void onCharMessage(char[] bytes);

    public abstract void onConnecting();

    public abstract void onConnected();

    public abstract void onConnectFailed();

    public abstract void onReloading();

    public abstract void onReloadSuccess();

    public abstract void onDownloading();

    public abstract void onDspDownloadSuccess();

    public abstract void onCallModeOk();

    public abstract void onFileTransferStart();

    public abstract void onProgress(int progress);

    public abstract void onFolderTransferStart();

    public abstract void onBtScanOver();

    public abstract void onScanUpdate(String address);

    public abstract void onIdle();

    /**
     * Two-argument callbacks pass a pair of values reported together.
     */
    public abstract void onInputStateChange(int dspMode, int inputSource);

    public abstract void onTrackSelect(int position);

    public abstract void onTrackCountUpdate(int currentTrackIndex, int trackCount);

    public abstract void onDurationUpdate(int minutes, int seconds);

    public abstract void onPositionUpdate(int minutes, int seconds);

    public abstract void onVolumeUpdate(int volume);

    public abstract void onRepeatUpdate(int repeatMode, int trackForm);

    public abstract void onFolderUpdate(int position);

    public abstract void onTrackId3Update();

    public abstract void onFolderId3Update();

    public abstract void onBtStopped();

    public abstract void onMusicPlayerReloadOver();

    public abstract void onTrackChanged(int id);
}
