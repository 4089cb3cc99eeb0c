/*
 * Holds lookup tables plus two pairs of functions that fold a boolean flag into an int.
 * primaryCodes and secondaryCodes are parallel, so one index picks a matching pair. frequencyTable
 * and multiplierTable are rising sequences. encodeScaled and decodeScaled add 5000 on top of the
 * value times ten, while encodeOffset and decodeOffset add 500 to the plain value. Each decode
 * returns only the value, so the flag has to be read from the raw number by comparing it against
 * the threshold.
 */
package com.bravevel.rk_r810s.util;

public class RateTables {

    /**
     * Three ids spaced nine apart: 0, 9 and 18.
     */
    public static final int [] modeIds = { 0x0000, 0x0009, 0x0012};

    /**
     * 27 odd codes, whose order is not sorted, so positions matter and entries must not be
     * reordered on their own.
     */
    public static final int [] primaryCodes = { 0x29, 0x09, 0x0f, 0x15,
            0x2f, 0x35, 0x3b, 0x1b,
            0x41, 0x2b, 0x0b, 0x11,
            0x17, 0x31, 0x37, 0x3d,
            0x1d, 0x43, 0x2d, 0x0d,
            0x13, 0x19, 0x33, 0x39,
            0x3f, 0x1f, 0x45
            };

    /**
     * At every index this entry is exactly one less than the primaryCodes entry, for example 0x29
     * and 0x28, so both tables must be edited together.
     */
    public static final int [] secondaryCodes = { 0x28, 0x08, 0x0e, 0x14,
            0x2e, 0x34, 0x3a, 0x1a,
            0x40, 0x2a, 0x0a, 0x10,
            0x16, 0x30, 0x36, 0x3c,
            0x1c, 0x42, 0x2c, 0x0c,
            0x12, 0x18, 0x32, 0x38,
            0x3e, 0x1e, 0x44
    };

    /**
     * Six codes: the first four rise by 2 from 0x02 to 0x08, and the last two are 0x10 and 0x20.
     */
    public static final int [] stepCodes = {  0x02 , 0x04, 0x06, 0x08, 0x10, 0x20};

        /**
         * Rises from 19.7 to 20600 in small steps that widen as values grow. Values are written
         * with one decimal up to 95.0 and as whole numbers after that.
         */
        public static final double [] frequencyTable = {
                19.7, 20.1, 20.5, 20.9, 21.3, 21.7, 22.1, 22.5, 23.0, 23.4, 23.9, 24.3, 24.8, 25.3, 25.8,
                26.3, 26.8, 27.3, 27.8, 28.4, 28.9, 29.5, 30.1, 30.7, 31.3, 31.9, 32.5, 33.1, 33.8, 34.4,
                35.1, 35.8, 36.5, 37.2, 37.9, 38.6, 39.4, 40.1, 40.9, 41.7, 42.5, 43.4, 44.2, 45.1, 45.9,
                46.8, 47.7, 48.7, 49.6, 50.6, 51.6, 52.6, 53.6, 54.6, 55.7, 56.8, 57.9, 59.0, 60.1, 61.3,
                62.5, 63.7, 65.0, 66.2, 67.5, 68.8, 70.2, 71.5, 72.9, 74.3, 75.8, 77.2, 78.7, 80.3, 81.8,
                83.4, 85.0, 86.7, 88.4, 90.1, 91.9, 94.0, 95.0,
                97, 99, 101, 103, 105, 107, 109, 111, 114, 116, 118, 120, 123, 125, 127, 130, 132,
                135, 138, 140, 143, 146, 149, 152, 154, 157, 161, 164, 167, 170, 173, 177, 180, 184,
                187, 191, 195, 198, 202, 206, 210, 214, 218, 223, 227, 231, 236, 241, 245, 250, 255,
                260, 265, 270, 275, 281, 286, 292, 297, 303, 309, 315, 321, 327, 334, 340, 347, 354,
                360, 367, 375, 382, 389, 397, 405, 412, 420, 429, 437, 445, 454, 463, 472, 481, 490,
                500, 510, 520, 530, 540, 551, 561, 572, 583, 595, 606, 618, 630, 642, 655, 667, 680,
                694, 707, 721, 735, 749, 764, 779, 794, 809, 825, 841, 857, 874, 891, 908, 926, 944,
                962, 981, 1000, 1020, 1040, 1060, 1080, 1100, 1120, 1140, 1170, 1190, 1210, 1240, 1260,
                1280, 1310, 1330, 1360, 1390, 1410, 1440, 1470, 1500, 1530, 1560, 1590, 1620, 1650, 1680,
                1710, 1750, 1780, 1820, 1850, 1890, 1920, 1960, 2000, 2040, 2080, 2120, 2160, 2200, 2240,
                2290, 2330, 2380, 2420, 2470, 2520, 2570, 2620, 2670, 2720, 2770, 2830, 2880,
        2940,3000,3050,3110,3170,3240,3300,3360,3430,3500,3560,3630,3700,3780,3850,
        3920,4000,4080,4160,4240,4320,4400,4490,4580,4670,4760,4850,4940,5040,5140,5240,5340,5440,5550,5660,5770,
        5880,5990,6110,6230,6350,6470,6600,6730,6860,6990,7130,7270,7410,7550,7700,7850,8000,8160,8310,8460,8640,8810,8980,9150,
        9330,9510,9700,9890,10100,10300,10500,10700,10900,11100,11300,11500,11800,12000,12200,12500,12700,12900,13200,13500,
        13700,14000,14300,14500,14800,15100,15400,15700,16000,16300,16600,17000,17300,17600,18000,18300,18700,19000,19400,19800,
        20200,20600
};

        /**
         * 101 rising factors from 0.40 to 128, with 1.00 at index 16 so that earlier indexes scale
         * down and later ones scale up.
         */
        public static final double [] multiplierTable = {
                0.40,
                0.42,
                0.45,
                0.47,
                0.50,
                0.53,
                0.56,
                0.59,
                0.63,
                0.67,
                0.71,
                0.75,
                0.79,
                0.84,
                0.89,
                0.94,
                1.00,
                1.06,
                1.12,
                1.19,
                1.26,
                1.30,
                1.40,
                1.50,
                1.60,
                1.70,
                1.80,
                1.90,
                2.00,
                2.10,
                2.20,
                2.40,
                2.50,
                2.70,
                2.80,
                3.00,
                3.20,
                3.40,
                3.60,
                3.80,
                4.00,
                4.20,
                4.50,
                4.80,
                5.00,
                5.30,
                5.70,
                6.00,
                6.30,
                6.70,
                7.10,
                7.60,
                8.00,
                8.50,
                9.00,
                9.50,
                10.10,
                10.70,
                11.30,
                12.00,
                12.70,
                13.50,
                14.00,
                15.00,
                16.00,
                17.00,
                18.00,
                19.00,
                20.00,
                21.00,
                23.00,
                24.00,
                25.00,
                27.00,
                29.00,
                30.00,
                32.00,
                34.00,
                36.00,
                38.00,
                40.00,
                43.00,
                45.00,
                48.00,
                51.00,
                54.00,
                57.00,
                60.00,
                64.00,
                68.00,
                72.00,
                76.00,
                81.00,
                85.00,
                91.00,
                96.00,
                102.00,
                108.00,
                114.00,
                121.00,
                128.00};

        // A false flag is stored as an offset of 5000 on top of the value scaled by 10.
        public static int decodeScaled(int rawValue) {
            // Values at or above 5000 carry the false flag, and removing it leaves the scaled
            // value. For example, encodeScaled(false, 12) gives 120 + 5000 = 5120, which becomes
            // 120 here.
            if ( rawValue >= 5000) {
                rawValue -= 5000;
            }
            // Integer division truncates, so a raw 5127 also decodes to 12. The flag is dropped
            // and can be recovered only as rawValue >= 5000.
            int tagValue = rawValue / 10;
            return tagValue;
        }

        /**
         * Round-trips with decodeScaled only while anyValue * 10 stays below 5000, that is for
         * anyValue 0 to 499. encodeScaled(true, 500) gives 5000, which decodes as flagged and
         * yields 0.
         */
        public static int encodeScaled(boolean backup, int anyValue) {
            int newValue = anyValue*10;
            if ( !backup) {
                newValue += 5000;
            }
            return newValue;
        }

    // A false flag is stored as an offset of 500.
    public static int decodeOffset(int rawValue) {

            // For example, encodeOffset(false, 30) = 530 decodes to 30, and encodeOffset(true, 30)
            // = 30 is returned unchanged.
            return rawValue >= 500 ? rawValue - 500 : rawValue;
    }

    /**
     * Reversible only for anyValue 0 to 499. encodeOffset(true, 520) returns 520, which
     * decodeOffset reads as flagged and turns into 20.
     */
    public static int encodeOffset(boolean backup, int anyValue) {
        int newValue = anyValue;
        if ( !backup ) {
            newValue += 500;
        }
        return newValue;
    }

}
