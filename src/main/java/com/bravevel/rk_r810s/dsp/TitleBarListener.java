package com.bravevel.rk_r810s.dsp;

/**
 * Receives toggle events from TitleBarFragment.
 */
public interface TitleBarListener {
    /**
     *
     * @param id 0 for connect 1 for page
     * @param connect checked state of the toggle
     */
    public void onToggle(int id,boolean connect);
}
