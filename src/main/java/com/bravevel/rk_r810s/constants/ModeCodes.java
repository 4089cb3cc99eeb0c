/*
 * Holds one public table of five integer mode codes, from 0x0002 to 0x0007.
 */
package com.bravevel.rk_r810s.constants;

public class ModeCodes {

    public static final int [] modeCodes = {0x0002, 0x0003, 0x0004, 0x0005, 0x0007 };
}
