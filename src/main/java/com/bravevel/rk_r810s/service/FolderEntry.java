/*
 * Holds one folder's cluster, track index range, track count, name and two flags. Each field is
 * read and written through its own synchronized method, so a single get or set is atomic, but a
 * sequence of calls is not. FolderFactory copies every field to and from preferences keyed by
 * folder index.
 */
package com.bravevel.rk_r810s.service;

import java.io.UnsupportedEncodingException;

public class FolderEntry {

    private int folderCluster;
    private int trackStartIndex;
    private int trackEndIndex;
    private int trackNum;
    private String folderName;
    private boolean checked;
    private boolean listed;


    /**
     * folderName is left null, so getName returns null until a setName call.
     */
    public FolderEntry() {
        folderCluster = 0;
        trackStartIndex = 0;
        trackEndIndex = 0;
        trackNum = 0;
        checked = false;
        listed = false;
    }


    public synchronized int getCluster() {
        return folderCluster;
    }


    public synchronized void setCluster(int folderCluster) {
        this.folderCluster = folderCluster;
    }


    public synchronized void setName(String name) {
        folderName = name;
    }


    public synchronized void setComplete(boolean val) {
        checked = val;
    }


    /**
     * The bytes are decoded with Java's "Unicode" charset, which is UTF-16: it reads a byte-order
     * mark if one is present and otherwise reads big-endian. If the charset is unsupported, the
     * stack trace is printed and the previous name is kept.
     */
    public synchronized void setName(byte[] buffer, int offset, int len) {
        try {
            folderName = new String(buffer, offset, len, "Unicode");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public synchronized int getStartIndex() {
        return trackStartIndex;
    }


    /**
     * Sets the same flag that isAvailable returns.
     */
    public synchronized void setReady(boolean val) {
        listed = val;
    }


    public synchronized void setTrackStart(int val) {
        trackStartIndex = val;
    }


    public synchronized int getTrackEndIndex() {
        return trackEndIndex;
    }


    public synchronized void setTrackEndIndex(int val) {
        trackEndIndex = val;
    }


    public synchronized int getTrackNum() {
        return trackNum;
    }


    public synchronized void setTrackNum(int val) {
        trackNum = val;
    }


    public synchronized String getName() {
        return folderName;
    }


    public synchronized boolean isComplete() {
        return checked;
    }


    public synchronized boolean isAvailable() {
        return listed;
    }

}
