package com.bravevel.rk_r810s.service;

/**
 * Thread-safe state holder with a position, a length,
 * playing and paused flags and an idle counter.
 */
public class FileSlot {

    /** Current position */
    private int position;
    
    /** Total length */
    private int length;
    
    /** Playing flag */
    private boolean playing;
    
    /** Paused flag */
    private boolean paused;
    
    /** Idle timeout counter */
    private int idleCount;


    /**
     * Creates a new FileSlot with default values.
     */
    public FileSlot() {
       position = 0;
       length = 0;
       // playing and paused are separate flags, and nothing in this class keeps them exclusive.
       playing = false;
       paused = false;
       idleCount = 0;
    }


    /**
     * Get current position.
     * Synchronized for thread safety.
     * 
     * @return position
     */
    public synchronized int getPosition() {
        return position;
    }


    /**
     * Set position.
     * Synchronized for thread safety.
     * 
     * @param pos position
     */
    public synchronized void setPosition(int pos) {
        // No check against length is made, so any int is stored.
        position = pos;
    }


    /**
     * Set playing state.
     * 
     * @param state true if playing
     */
    public synchronized void setPlaying(boolean state) {
        playing = state;
    }


    /**
     * Get total length.
     * 
     * @return length
     */
    public synchronized int getLength() {
        return length;
    }


    /**
     * Set length.
     * 
     * @param len length
     */
    public synchronized void setLength(int len) {
        length = len;
    }


    /**
     * Set paused state.
     * 
     * @param state true if paused
     */
    public synchronized void setPaused(boolean state) {
        paused = state;
    }


    /**
     * Check if currently playing.
     * 
     * @return true if playing
     */
    public synchronized boolean isPlaying() {
        return playing;
    }


    /**
     * Check if paused.
     * 
     * @return true if paused
     */
    public synchronized boolean isPaused() {
        return paused;
    }


    /**
     * Increment idle counter and check timeout.
     * <p>
     * Returns false and resets the counter once 60 ticks are reached,
     * true otherwise.
     * 
     * @return true while below the limit, false when it is reached
     */
    public synchronized boolean tick() {
        // Calls 1 to 59 return true and the 60th returns false, after which the count restarts.
        // For example, 120 calls with no reset return false twice. Calling resetIdleCount on
        // activity keeps it from reaching the limit.
        idleCount++;

        if (idleCount >= 60) {
            idleCount = 0;
            return false;
        }

        return true;
    }


    /**
     * Reset idle counter.
     */
    public synchronized void resetIdleCount() {
        idleCount = 0;
    }

}
