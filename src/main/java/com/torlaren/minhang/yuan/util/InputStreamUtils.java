package com.torlaren.minhang.yuan.util;

import java.io.UnsupportedEncodingException;

public class InputStreamUtils {

    /**
     * Cuts the text to the longest prefix whose gb2312 encoding takes at most maxBytes bytes
     * (a Chinese character takes 2 bytes, ASCII 1), never splitting a character.
     */
    public static String subString(String text, int maxBytes) {
        if (text == null) {
            return null;
        }
        int bytes = 0;
        int i = 0;
        try {
            while (i < text.length()) {
                int next = text.offsetByCodePoints(i, 1);
                int len = text.substring(i, next).getBytes("gb2312").length;
                if (bytes + len > maxBytes) {
                    break;
                }
                bytes += len;
                i = next;
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(e);
        }
        return text.substring(0, i);
    }
}
