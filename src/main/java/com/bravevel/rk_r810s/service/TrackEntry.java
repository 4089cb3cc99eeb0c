/*
 * Holds one track's cluster, owning folder index, name and a flag, each accessed through its own
 * synchronized method. TrackFactory copies all four to and from preferences by track index.
 */
package com.bravevel.rk_r810s.service;

import java.io.UnsupportedEncodingException;

public class TrackEntry {

    private int trackCluster;
    private int folderIndex;
    private String name;
    private boolean checked;


    /**
     * name is left null until a setName call.
     */
    public TrackEntry() {
        trackCluster = 0;
        folderIndex = 0;
        checked = false;
    }


    public synchronized int getCluster() {
        return trackCluster;
    }


    public synchronized void setCluster(int trackCluster) {
        this.trackCluster = trackCluster;
    }


    public synchronized void setName(String name) {
        this.name = name;
    }


    public synchronized void setId3Read(boolean checked) {
        this.checked = checked;
    }


    /**
     * Decodes with the "Unicode" charset, which is UTF-16 that honours a byte-order mark and reads
     * big-endian by default. On an unsupported-charset error the old name stays.
     */
    public synchronized void setName(byte[] buffer, int offset, int len) {
        try {
            name = new String(buffer, offset, len, "Unicode");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public synchronized int getFolderIndex() {
        return folderIndex;
    }


    public synchronized void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }


    public synchronized String getName() {
        return name;
    }


    public synchronized boolean isId3Read() {
        return checked;
    }

}
