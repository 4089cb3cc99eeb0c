package com.bravevel.rk_r810s.service;

public class SlotEntry {

    private boolean nameRequestPending;
    private char[] name;
    private boolean selectPending;
    private boolean sendPending;
    private int idleCount;


    public SlotEntry() {
        nameRequestPending = false;
        selectPending = false;
        sendPending = false;
        idleCount = 0;
        name = new char[14];
    }



    public synchronized void setNameRequestPending(boolean val) {
        nameRequestPending = val;
    }



    // Fills the 14-char buffer with spaces, then copies at most 14 chars of val
    public synchronized void setName(char[] val) {
        // Padding with spaces first stops a shorter text from keeping characters of the previous
        // one. "ABC" becomes "ABC" plus 11 spaces, and a 20-char input keeps its first 14. A null
        // val throws.
        for (int i = 0; i < 14; i++)
            name[i] = ' ';

        int len = val.length;

        if (len < 14)
            System.arraycopy(val, 0, name, 0, len);
        else
            System.arraycopy(val, 0, name, 0, 14);
    }



    public synchronized char[] getName() {
        // This returns the internal buffer, so the holder sees later setName changes.
        return name;
    }



    public synchronized void setSelectPending(boolean val) {
        selectPending = val;
    }



    public synchronized boolean isNameRequestPending() {
        return nameRequestPending;
    }



    public synchronized void setSendPending(boolean val) {
        sendPending = val;
    }



    public synchronized boolean isSelectPending() {
        return selectPending;
    }



    public synchronized boolean isSendPending() {
        return sendPending;
    }



    // Returns false and resets the counter once 20 ticks are reached
    public synchronized boolean checkRetry() {
        // Calls 1 to 19 return true, and the 20th returns false and restarts the count.
        idleCount++;

        if (idleCount >= 20) {
            idleCount = 0;
            return false;
        } else
            return true;
    }



    public synchronized void resetRetry() {
        idleCount = 0;
    }

}
