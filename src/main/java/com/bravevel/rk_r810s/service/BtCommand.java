package com.bravevel.rk_r810s.service;

/**
 * Thread-safe holder for a 3-byte command and a flag.
 */
public class BtCommand {

    /** Flag value */
    private boolean flag;
    
    /** Command byte array */
    private byte[] bytes;


    /**
     * Creates a new BtCommand with default values.
     */
    public BtCommand() {
       flag = false;
       // The array is always three bytes, so getByte or setByte with an index outside 0-2 throws
       // ArrayIndexOutOfBoundsException.
       bytes = new byte[3];
    }


    /**
     * Returns a specific byte from the command array.
     * Synchronized for thread safety.
     * 
     * @param i byte index (0-2)
     * @return byte value at index
     */
    public synchronized byte getByte(int i) {
        // Each accessor locks on its own. Reading or writing all three bytes as one command needs
        // an outer synchronized block on this object.
        return bytes[i];
    }

    /**
     * Sets a specific byte in the command array.
     * Synchronized for thread safety.
     * 
     * @param i byte index (0-2)
     * @param val byte value to set
     */
    public synchronized void setByte(int i, byte val) {
        bytes[i] = val;
    }


    /**
     * Set flag.
     * Synchronized for thread safety.
     * 
     * @param val new flag value
     */
    public synchronized void setPending(boolean val) {
        flag = val;
    }


    /**
     * Get flag.
     * Synchronized for thread safety.
     * @return current flag value
     */
    public synchronized boolean isPending() {
        return flag;
    }
}
