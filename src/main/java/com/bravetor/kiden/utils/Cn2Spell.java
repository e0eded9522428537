/*
 * Turns Chinese text into pinyin initials with the pinyin4j library. Both methods write into one
 * shared static buffer, which each clears first and copies out with toString before returning.
 */
package com.bravetor.kiden.utils;

import android.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class Cn2Spell {
    public static StringBuffer sb = new StringBuffer();

    /**
     * 把一个汉字转换成拼音（只获取首字母）
     */
    public static String getPinYinHeadChar(String src) {
        // Clearing first keeps text from an earlier call out of this result.
        sb.setLength(0);
        char[] cArr = src.toCharArray();
        HanyuPinyinOutputFormat cn2Pinyin = new HanyuPinyinOutputFormat();
        //设置汉字拼音输出样式：全小写，无音标
        cn2Pinyin.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        cn2Pinyin.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i=0; i<cArr.length; i++) {
            //判断是否为汉字字符
            if (cArr[i] > 128) {
                try {
                    //提取汉字的首字母
                    sb.append(PinyinHelper.toHanyuPinyinStringArray(cArr[i], cn2Pinyin)[0].charAt(0));
                } catch (Exception e) {
                    // A lookup failure is logged, and that character is left out of the result.
                    Log.e("exception","Cn2Spell.getPinYinHeadChar"+e.toString());
                }
            } else {
                sb.append(cArr[i]);
            }
        }
        return sb.toString();

    }

    /**
     * 获取一个汉子字符串的首字母
     */
    public static String getPinYinFirstLetter(String hanzi) {
        sb.setLength(0);
        // The input must be non-empty because only its first character is examined; the default
        // output format is enough since only the leading letter is kept.
        char zm = hanzi.charAt(0);
        String[] pinyinStrings = PinyinHelper.toHanyuPinyinStringArray(zm);
        // A null array means the character has no pinyin reading, so the character itself is
        // returned.
        if (pinyinStrings!=null) {
            sb.append(pinyinStrings[0].charAt(0));
        }else {
            sb.append(zm);
        }
        return sb.toString();
    }

}
