package com.bravevel.rk_r810s.service;

/**
 * Thread-safe state of one file slot: its value, the target value to write,
 * write-pending and read-pending flags and a retry counter.
 */
public class FileSlot {

    /** Current value */
    private int value;
    
    /** Target value to write */
    private int target;
    
    /** Write-pending flag */
    private boolean writePending;
    
    /** Read-pending flag */
    private boolean readPending;
    
    /** Idle timeout counter */
    private int idleCount;


    /**
     * Creates a new FileSlot with default values.
     */
    public FileSlot() {
       value = 0;
       target = 0;
       // Write-pending and read-pending are separate flags, and nothing in this class keeps them
       // exclusive.
       writePending = false;
       readPending = false;
       idleCount = 0;
    }


    /**
     * Get the slot's value.
     * Synchronized for thread safety.
     * 
     * @return value
     */
    public synchronized int getValue() {
        return value;
    }


    /**
     * Set the slot's value.
     * Synchronized for thread safety.
     * 
     * @param value value
     */
    public synchronized void setValue(int value) {
        // No check against the target is made, so any int is stored.
        this.value = value;
    }


    /**
     * Set write-pending state.
     * 
     * @param state true if the target value waits to be written
     */
    public synchronized void setWritePending(boolean state) {
        writePending = state;
    }


    /**
     * Get the target value to write.
     * 
     * @return target
     */
    public synchronized int getTarget() {
        return target;
    }


    /**
     * Set the target value to write.
     * 
     * @param target target
     */
    public synchronized void setTarget(int target) {
        this.target = target;
    }


    /**
     * Set read-pending state.
     * 
     * @param state true if the value waits to be read
     */
    public synchronized void setReadPending(boolean state) {
        readPending = state;
    }


    /**
     * Check if a write is pending.
     * 
     * @return true if the target waits to be written
     */
    public synchronized boolean isWritePending() {
        return writePending;
    }


    /**
     * Check if a read is pending.
     * 
     * @return true if the value waits to be read
     */
    public synchronized boolean isReadPending() {
        return readPending;
    }


    /**
     * Increment the retry counter and check its limit.
     * <p>
     * Returns false and resets the counter once 60 ticks are reached,
     * true otherwise.
     * 
     * @return true while below the limit, false when it is reached
     */
    public synchronized boolean checkRetry() {
        // Calls 1 to 59 return true and the 60th returns false, after which the count restarts.
        // For example, 120 calls with no reset return false twice. Calling resetRetry on
        // activity keeps it from reaching the limit.
        idleCount++;

        if (idleCount >= 60) {
            idleCount = 0;
            return false;
        }

        return true;
    }


    /**
     * Reset the retry counter.
     */
    public synchronized void resetRetry() {
        idleCount = 0;
    }

}
