package com.bravevel.rk_r810s.service;

/**
 * Callback interface for control commands.
 */
public interface BTCallback {

    /**
     * Every command returns void, so an implementation has no return value through which to report
     * a result or a failure.
     */
    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void next();

    public abstract void previous();

    public abstract void nextFolder();

    public abstract void previousFolder();

    public abstract void setVolume(int value);

    public abstract void mute();

    /**
     * Two-argument commands pass a target first (slot, index, folder, speaker) and its value
     * second.
     */
    public abstract void setPosition(int slot, int value);

    public abstract void setMode(int value);

    public abstract void setRepeat(int value);

    public abstract void setRange(int start, int end);

    public abstract void reset();

    public abstract void rewind();

    public abstract void fastForward();

    public abstract void setEqualizer(int idx, int val);

    public abstract void refresh();

    public abstract void selectFolder(int folder);

    public abstract void selectTrack(int folder, int track);

    public abstract void eject();

    public abstract void resume();

    public abstract void showText(String text);

    /**
     * Display content arrives as a char array, while showText takes a String.
     */
    public abstract void showDisplay(char[] c);

    public abstract void powerOff();

    public abstract void powerOn();

    public abstract void setFade(int spkId, int fade);

    public abstract void setBand(int balance);
}
