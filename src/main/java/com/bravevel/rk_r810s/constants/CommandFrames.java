/*
 * Holds fixed three-byte command frames and a five-entry level step table as public static arrays.
 * In each frame the last byte picks the command, and the frames ending in 0xd0 differ only in
 * their first byte.
 */
package com.bravevel.rk_r810s.constants;

public class CommandFrames {



    public static final byte[] PLAY = { 0x0, 0x0, (byte) 0xa0};
    public static final byte[] PAUSE = { 0x0, 0x0, (byte) 0xa1};
    public static final byte[] STOP = { 0x0, 0x0, (byte) 0xa3};
    public static final byte[] PREV = { 0x0, 0x0, (byte) 0xa4};
    public static final byte[] NEXT = { 0x0, 0x0, (byte) 0xa6};
    public static final byte[] REPEAT = { 0x0, 0x0, (byte) 0xaa};
    /**
     * The 0xd0 frames share that last byte and carry 0 here, then 5, 4, 6 and 7 in the first byte
     * of the frames below.
     */
    public static final byte[] frameD0 = { 0x0, 0x0, (byte) 0xd0};
    public static final byte[] frameD0Sub5 = { 0x5, 0x0, (byte) 0xd0};

    public static final byte[] CHECK_PLAY_FOLDER = { 0x4, 0x0, (byte) 0xd0};
    public static final byte[] frameD0Sub6 = { 0x6, 0x0, (byte) 0xd0};
    public static final byte[] CHECK_PAGE_DOWN = { 0x7, 0x0, (byte) 0xd0};

    /**
     * Five rising values, each 0x10 above the one before, from 0x10 to 0x50.
     */
    public static final byte [] levelSteps = { 0x10, 0x20, 0x30, 0x40, 0x50};

}
