package com.bravevel.rk_r810s.service;

/**
 * CRC16 checksum calculator.
 * <p>
 * Uses polynomial 0xA001 (reflected 0x8005).
 */
public class Checksum {

    /**
     * Calculate CRC16 checksum for a byte array.
     * <p>
     * Uses the CRC-16 algorithm with polynomial 0xA001:
     * <ol>
     *   <li>Initialize CRC to 0xFFFF</li>
     *   <li>For each byte: XOR with CRC low byte</li>
     *   <li>For 8 bits: check LSB, shift right, conditionally XOR with 0xA001</li>
     * </ol>
     * 
     * @param buffer byte array to calculate checksum for
     * @param len number of bytes to process
     * @return CRC16 checksum value
     */
    public static int compute(byte[] buffer, int len) {
        int i, crc;
        int c;

        // With len 0 the result is the initial value 0xFFFF. crc only shifts right or XORs with
        // 16-bit values, so it never exceeds 16 bits.
        crc = 0xFFFF;

        // len must not exceed buffer.length; only the first len bytes are used.
        for (i = 0; i < len; i++) {
            // Convert signed byte to unsigned
            int b = (buffer[i] < 0) ? buffer[i] + 256 : buffer[i];
            
            // XOR byte with CRC low byte
            crc = crc ^ (b & 0xFF);
            
            // Process 8 bits using reflected polynomial 0xA001
            for (int t = 0; t < 8; t++) {
                // crc & 1 is 0 or 1, so the byte cast does not change the value.
                c = (byte) (crc & 1);
                crc >>= 1;
                if (c == 1)
                    crc = crc ^ 0xA001;
            }
        }

        return crc;
    }
}
