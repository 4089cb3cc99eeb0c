/*
 * Holds two single-entry int tables, each with one fixed hexadecimal identifier.
 */
package com.bravevel.rk_r810s.constants;

public class UsbCommands {

    public static final int[] firstId = {0x0e17};
    public static final int[] secondId = {0x0561};
}
