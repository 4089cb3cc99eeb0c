// Stand-in for the obfuscated pinyin helper (see README).
package a.a.a;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Stand-in for the obfuscated pinyin helper: a(ch) is the character's Hanyu pinyin readings, or
 * null for a character that has none. Hands on to pinyin4j.
 */
public class b {

    public static String[] a(char ch) {
        return PinyinHelper.toHanyuPinyinStringArray(ch);
    }
}
